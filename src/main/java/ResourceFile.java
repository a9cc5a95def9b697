/*
 * Reads numbered resource files from the application jar into a byte array and parses them in
 * order with a shared position cursor. Opening a resource loads the whole file and then consumes a
 * header: a 4-byte big-endian int, less one, becomes size, and one byte is skipped, so readers
 * start at offset 5. loadImage decodes PNG resources once and caches them by number. splitImage
 * cuts a loaded image into 24x24 tiles drawn into shared, reusable tile images.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceFile
{
	public int size;
	public byte[] data;
	/**
	 * Index of the next byte; every read advances it, and a read past the end of data throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int position;

	public ResourceFile()
	{
		reset();
	}

	public ResourceFile( int nResource)
	{
		// Loads the whole file; readHeader then sets size and leaves position at 5.
		load( resourceName( nResource), this);
		reset();
		readHeader( nResource);
	}

	/*
	 * ResourceFile methods
	 */

	public void reset()
	{
		position = 0;
	}

	public void skip( int nBytes)
	{
		position += nBytes;
	}

	public int readInt()
	{
		byte b[] = readBytes( 4);
		// Big-endian: bytes 00 00 01 02 give 258.
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}
	
	public byte readByte()
	{
		return data[position++];
	}

	public byte[] readBytes( int nBytes)
	{
		byte bytes[] = new byte[nBytes];

		for( int i = 0; i < nBytes; i++ )
		{
			bytes[i] = data[position++];
		}

		return bytes;
	}

	public short[] readShorts( int nCount)
	{
		short shorts[] = new short[nCount];

		for( int i = 0; i < nCount; i++ )
			shorts[i] = (short) (((short) data[position++] & 0x00FF) | (((short) data[position++] & 0x00FF) << 8));

		return shorts;
	}

	private void readHeader( int nResource)
	{
		size = readInt() - 1;
		skip( 1);
	}

	public static String pathPrefix;
	
	public static ResourceFile open( int nResource )
	{        
		return new ResourceFile( nResource);
	}

	static Image imageCache[];

	public static Image loadImage( int nResource)
	{
		if (imageCache == null)
			imageCache = new Image[72+60];

		if (imageCache == null)
			return null;

		// A failed load leaves the slot null, so this call returns null and a later call tries
		// again.
		if (imageCache[nResource] == null)
		{
			try
			{
				ResourceFile res = new ResourceFile( nResource);

				// Accepts the data only when bytes 6 to 8 read PNG, matching a PNG signature that
				// starts at offset 5, just after the header; decoding starts there and covers size
				// bytes.
				if (res.size > 0 && res.data[6] == 'P' && res.data[7] == 'N' && res.data[8] == 'G')
				{
					// Requests garbage collection before the allocation-heavy decode.
					java.lang.System.gc();
					imageCache[nResource] = Image.createImage( res.data, 5, res.size);
				}
			}
			catch (Exception e) {
			}
		}

		return imageCache[nResource];
	}

	private static Image tileCache[] = new Image[40];
	private static Graphics tileGraphics[] = new Graphics[40];

	public static Image[] splitImage( int nResource, int xSize, int ySize)
	{
		Image image = loadImage( nResource);
		// A 96x48 image gives 4 * 2 = 8 tiles; only 24x24 tiles, and at most 40 of them, are
		// accepted.
		int nTiles = (image.getWidth() / xSize) * (image.getHeight() / ySize);

		if (!(xSize == 24 && ySize == 24 && nTiles <= 40))
		{
			GameState.logMessage( "******* Illegal Resource.getImage parameters! ******");
			return null;
		}

		Image images[] = new Image[nTiles];
		int xStart = 0, yStart = 0;

		for (int i = 0; i < nTiles; i++) {

			// Ensure that tile is initialized
			if (tileCache[i] == null) {
				// Tiles are shared across calls, so a later split redraws the images returned by
				// an earlier one.
				tileCache[i] = Image.createImage(24, 24);
				tileGraphics[i] = tileCache[i].getGraphics();
			}

			// Copies the source region at xStart, yStart into the tile's top-left corner.
			GameState.drawRegion( tileGraphics[i], image, 0, 0, xStart, yStart, xSize, ySize, 0);

			// Move start pointer to next tile
			if (xStart + xSize < image.getWidth()) {
				xStart += xSize;
			} else {
				// After the last column, moves to the next row; after the last row it wraps to the
				// top.
				xStart = 0;
				if (yStart + ySize < image.getHeight()){
					yStart += ySize;
				} else {
					yStart = 0;
				}
			}
			images[i] = tileCache[i];
		}

		return images;
	}

	public static String resourceName( int nResource)
	{
		// Pads to three digits: 7 gives r007.mdp, 42 gives r042.mdp, and 103 gives r103.mdp.
		String resName = "";

		if (nResource < 10)
			resName = "r00" + nResource + ".mdp";
		else if (nResource < 100)
			resName = "r0" + nResource + ".mdp";
		else
			resName = "r" + nResource + ".mdp";

		return resName;
	}

	public void load( String name, ResourceFile res)
	{
		try
		{
			// pathPrefix must be set first. The file is opened twice: once to read its leading
			// int, which sizes the buffer as that value plus 4, and once to read the whole file.
			// IOException is swallowed.
			DataInputStream in =
				new DataInputStream( res.getClass().getResourceAsStream( pathPrefix + "/" + name));

			data = new byte[in.readInt() + 4];
			in.close();

			DataInputStream in2 =
				new DataInputStream( res.getClass().getResourceAsStream( pathPrefix + "/" + name));
            	in2.readFully( data);
            	in2.close();
            	position = 0;
        } catch( IOException e) {
        }
    }
}
