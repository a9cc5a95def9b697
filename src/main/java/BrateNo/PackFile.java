package BrateNo;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The loaded pack lives in static fields, so opening any entry moves the read position that every
 * other instance reads from.
 */
public final class PackFile {
	// Reads resource entries from the pack files. The currently loaded pack
	// is shared by all instances; each instance holds one entry.
	private static byte data[] = null;	// Contents of the loaded pack
	private static int dataPos;			// Pointer to reading position in data
	private static short chunkOffsets[];// Offset of each entry in the loaded pack
	private static int chunkSizes[];	// Number of entries in each pack file
	private static short chunkCount;	// Chunk count in pack file group
	private static short indexSize;		// Second header value of the pack index
	private static int entryCount;		// Number of entries in the loaded pack
	private static int localOffset;		// Index of the entry within its pack
	private static String packName;		// Name of the loaded pack

	public static String folder;		// Location of pack group to be read

	private PackFile() { }

	protected byte buffer[];			// Entry data buffer
	protected int bufPos;				// Position in buffer
	int entryLength;					// Length of the entry being read

	/**
	 * The pack is reloaded only when the resource lies in a different pack than the last one
	 * opened.
	 */
	public PackFile(int index) {
		String nextPack;
		nextPack = chunkName(index);
		if (!(nextPack.equals(packName))) {
			packName = nextPack;
			// loadChunk leaves dataPos at 0, which is where the offset table starts, so it must be
			// read right here.
			loadChunk(packName, this);

			// Read the offset of each entry in the loaded pack.
			chunkOffsets = new short[entryCount];
			for (int chunk = 0; chunk < entryCount; chunk++)
				chunkOffsets[chunk] = readDataShort();
		}
		// chunkName has just stored the entry's index within its pack in localOffset.
		seekEntry(localOffset);
	}

	public void advanceBuffer(int offset) {
		bufPos += offset;
	}

	public void advanceData(int offset) {
		dataPos += offset;
	}

	public int readInt() {
		byte bytes[] = readBytes(4);
		// Big-endian; masking each byte stops sign extension from spilling into the higher bits.
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
	}

	public int readDataInt() {
		byte bytes[] = readDataBytes(4);
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
	}

	public byte readByte() {
		return buffer[bufPos++];
	}

	public byte[] readBytes(int count) {
		byte result[] = new byte[count];
		System.arraycopy(buffer, bufPos, result, 0, count);
		advanceBuffer(count);

		return result;
	}

	public byte[] readDataBytes(int count) {
		byte result[] = new byte[count];
		System.arraycopy(data, dataPos, result, 0, count);
		advanceData(count);

		return result;
	}

	/**
	 * The result is signed, so offsets above 32767 come back negative.
	 */
	public short readDataShort() {
		byte bytes[] = readDataBytes(2);
		return (short) (((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));
	}

	public short[] readShorts(int count) {
		short[] result = new short[count];
		// Reads from GameScreens, not from this entry's buffer.
		for (int x = 0; x < count; x++)
			result[x] = GameScreens.readShort();

		return result;
	}

	private void seekEntry(int index) {
		// Entries follow the offset table at the start of the data.
		dataPos = (entryCount << 1);			// Start of data entries
		advanceData(chunkOffsets[index]);		// Advance to the entry
		// The stored length includes the byte skipped next, hence the minus one.
		entryLength = readDataInt() - 1;		// Length of the entry
		advanceData(1);							// Skip one byte before the data
	}

	/**
	 * Loads the given resource entry into a buffer.
	 */
	public static PackFile openResource(int resource) {
		PackFile entry = new PackFile(resource);
		entry.bufPos = 0;
		entry.buffer = new byte[entry.entryLength];
		// dataPos is still at the entry's first data byte, and it is not advanced by this copy.
		System.arraycopy(data, dataPos, entry.buffer, 0, entry.entryLength);
		return entry;
	}

	/**
	 * Opens a resource, possibly in another chunk, and loads it into an
	 * image object.
	 */
	public static Image loadImage(int resource) {
		PackFile entry = new PackFile(resource);
		// Reads straight from the shared pack data without a private buffer, advancing dataPos.
		return Image.createImage(entry.readDataBytes(entry.entryLength), 0, entry.entryLength);
	}

	public static Image[] loadTiles(int location, int width, int height) {
		Image image = loadImage(location);
		// Tiles are cut left to right, then top to bottom; a 64x32 image of 16x16 tiles gives 4*2
		// = 8 tiles.
		int size = (image.getWidth()/width)*(image.getHeight()/height);

		Image[] tiles = new Image[size];

		int u = 0;
		int scrollX = 0;
		int scrollY = 0;
		while (u < size) {
			tiles[u] = Image.createImage(width, height);
			GameScreens.drawImageClipped(tiles[u].getGraphics(), image, 0, 0, scrollX, scrollY, width, height, 0);

			if (scrollX + width < image.getWidth())
				scrollX = scrollX + width;
			else {
				scrollX = 0;
				if(scrollY + height < image.getHeight())
					scrollY = scrollY + height;
				else
					scrollY = 0;
			}
			u++;
		}

		return tiles;
	}

	/**
	 * Finds the pack file holding the given resource index, stores the
	 * index within that pack in localOffset and returns the file name.
	 */
	private static String chunkName(int offset) {
		int global = 0;

		int chunk = 0;
		// Subtracts whole pack sizes until the index falls inside one; sizes {10, 20} and resource
		// 15 give pack "r010.pak" with local index 5.
		for (; (chunk < chunkCount) && (offset >= chunkSizes[chunk]); chunk++) {
			global += chunkSizes[chunk];
			offset -= chunkSizes[chunk];
		}
		localOffset = offset;

		String chunkName = "";
		// The file is named after the first resource index it holds, padded to three digits.
		if (global < 10)
			chunkName = "r00" + global + ".pak";
		else if (global < 100)
			chunkName = "r0" + global + ".pak";
		else
			chunkName = "r" + global + ".pak";

		return chunkName;
	}

	/**
	 * Loads the pack index with information about each pack and its contents.
	 */
	public static void loadIndex() {
		DataInputStream stream;
		try {
			// The private instance exists only to reach getResourceAsStream.
			stream = new DataInputStream((new PackFile()).getClass().getResourceAsStream("/" + folder + "/Pack.ifo"));

			chunkCount = stream.readShort();
			indexSize = stream.readShort();

			chunkSizes = new int[chunkCount];
			for (int chunk = 0; chunk < chunkCount; chunk++)
				chunkSizes[chunk] = stream.readUnsignedByte();
			stream.close();
		} catch (IOException io) { }
	}

	/**
	 * Loads the named pack file into the data array.
	 **/
	public static void loadChunk(String chunk, PackFile instance) {
		DataInputStream stream;

		try {
			stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + folder + "/" + chunk));
			entryCount = stream.readUnsignedByte();

			short seek = 0;
			for (int x = 0; x < entryCount; x++)
				seek = stream.readShort();
			stream.skipBytes(seek);
			// Size = last offset + last length + 2 bytes per table entry + 4 length bytes; 3
			// entries with the last at 100 and 20 long give 130. The short cast wraps totals above
			// 32767.
			data = new byte[(short) (seek + stream.readInt()) + (entryCount << 1) + 4];
			stream.close();

			// The stream is opened a second time rather than rewound, and the count byte is
			// skipped so data[0] is the first table offset.
			stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + folder + "/" + chunk));
			stream.skipBytes(1);
			stream.readFully(data);
			stream.close();
			dataPos = 0;
		} catch (IOException io) { }
	}
}
