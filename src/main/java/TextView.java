/*
 * Builds and draws a full-screen scrolling text panel from a text resource. The constructor
 * decodes the resource into one byte buffer with line start offsets and collects icon words from
 * escape sequences. It fills fixed-width slots with lines taken in order from sourceText.
 * handleKey turns UP and DOWN into a scroll direction and reports soft-key choices. Each paint
 * advances the scroll one 17-px row per step, updates a small cache of line strings, and draws the
 * tiled background, frame, scrollbar, icons and shadowed centred text. tileImage must be set
 * before the first paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextView {

	private int flags;
	private byte[] text;
	private int[] icons;

	/**
	 * Line n spans text from lineOffsets[n] up to lineOffsets[n+1].
	 */
	private int[] lineOffsets;
	private int lineCount;

	/**
	 * Pixel shift of the text, which goes negative as content moves up; scrollDelta is added each
	 * frame.
	 */
	private int scrollOffset;
	private int scrollTicks;
	private int scrollDelta;

	/**
	 * Scrollbar thumb offset in pixels, moved by rowHeight for each line scrolled.
	 */
	private int scrollRows;
	private int thumbHeight;
	private int rowHeight;

	/**
	 * Index of the first visible line, used by paint to stop scrolling at either end.
	 */
	private int topLine;
	private int visibleRows;

	private int left;
	private int top;
	private int width;
	private int height;

	private int scrollDir;
	private int cursorState;

	private String sourceText;
	private int textOffset;

	/**
	 * lineCache holds decoded strings for the lines from firstLine on, so paint needs no per-frame
	 * string building.
	 */
	private int firstLine;
	private String[] lineCache;

	public static Image tileImage;

	public TextView( int flags, String sourceText, int nTextResource)
	{
		left = 0;
		top = 0;
		width = GameScreen.screenWidth;
		height = GameScreen.screenHeight;

		textOffset = 0;

		this.flags = flags;
		// Every view starts scrollable; the flag is cleared below when all lines fit.
		this.flags |= SCROLLABLE;

		String left = "", right = "";
		if ((this.flags & YES_NO) == YES_NO) {
			right = "OUI";
			left = "NON";
		}

		cursorState = 0;
		this.sourceText = sourceText;

		scrollDir = 0;
		ResourceFile res = ResourceFile.open( nTextResource);
		// length counts the body after four header bytes: a line count, a 16-bit big-endian text
		// size and an icon count.
		int length = res.readInt() - CONTROL_SIZE;

		int lines   = ((int) res.readByte()   & 0xFF);
		int nBytes  = ((int) res.readByte()   & 0xFF) << 8;
			nBytes |= ((int) res.readByte()   & 0xFF);

		int nIcons  = ((int) res.readByte()   & 0xFF);

		text = new byte[nBytes+1];
		icons = new int[nIcons];
		lineCount = lines;
		// With lines CR bytes, the closing offset of the last line lands in slot lines + 1.
		lineOffsets = new int[lineCount+2];

		byte ctl[] = new byte[1];

		int textIndex = 0;
		int lineIndex = 1;
		int ln = 0;
		int iconIndex = 0;

		lineOffsets[0] = 0;

		for (int i = 0; i < length; i++) {
			ctl[0] = (byte) (((int) res.readByte() & 0xFF));

			// Byte 255 starts an escape. Code 73 is followed by a 4-byte big-endian icon word. Any
			// other code is a fill byte followed by a slot length and a style, and the slot is
			// filled from sourceText.
			if (ctl[0] == (byte) 255) {
				ctl[0] = (byte) (((int) res.readByte() & 0xFF));

				if (ctl[0] == CHAR_ICON_GO) {
					icons[iconIndex] = ((int) res.readByte() & 0xFF) << 24
							| ((int) res.readByte() & 0xFF) << 16
							| ((int) res.readByte() & 0xFF) << 8
							| ((int) res.readByte() & 0xFF);

					// An icon escape takes 6 bytes: these 5 plus the loop's increment.
					i += CONTROL_SIZE + 1;
					iconIndex++;
				}
				else
				{
					textIndex += renderLine( ctl[0], ((int) res.readByte() & 0xFF), ((int) res.readByte() & 0xFF), ln, textIndex);
					// A fill escape takes 4 bytes: these 3 plus the loop's increment.
					i += 3;
					ln++;
				}
			} else if (ctl[0] == CRLF) {
				// CR (13) ends a line: its offset starts the next slot, and the byte itself is not
				// stored.
				lineOffsets[lineIndex++] = textIndex;
			} else {
				text[textIndex++] = ctl[0];
			}
		}

		// Counts the final, unterminated line too.
		lineCount++;
		lineOffsets[lineIndex] = textIndex;

		scrollOffset = 0;
		scrollTicks = 0;
		scrollDelta = 0;

		scrollRows = 0;
		topLine = 0;
		// For example, 208 px gives 12 rows, and a yes/no view has one row fewer.
		visibleRows = (height / ROW_H);

		if ((this.flags & YES_NO) == YES_NO)
			visibleRows--;

		if (lineCount - visibleRows < 0) {
			// XOR with all ones inverts SCROLLABLE into a mask, clearing it when all lines fit.
			this.flags &= (SCROLLABLE ^ 0xFFFFFFFF);
		}

		int scrollableHeight = height - 2;

		// Height 208 with 30 lines gives 206 scrollable px, rowHeight 6, and a thumb of 6 * 12 +
		// 206 % 30 = 72 + 26 = 98 px.
		rowHeight = scrollableHeight / lineCount;
		thumbHeight = rowHeight * visibleRows;
		thumbHeight += scrollableHeight % lineCount;

		// With more lines than pixels, rowHeight would be 0; it is forced to 1 so the thumb still
		// moves.
		if (rowHeight <= 0) {
			rowHeight = 1;
			thumbHeight = 1;
		}

		// Allocate line cache
		int cacheSize = lineCount;

		// Keeps at most the screen's row count plus two strings.
		if (cacheSize > (GameScreen.screenHeight / ROW_H) + 2)
			cacheSize = (GameScreen.screenHeight / ROW_H) + 2;

		lineCache = new String[cacheSize];
		firstLine = 0;

		for (int line = 0; line < cacheSize; line++)
			lineCache[line] = new String( copyBytes( text, lineOffsets[line], lineOffsets[line+1] - lineOffsets[line]));

		// terminate the last line
		text[textIndex] = (byte) '\n';
	}

	public int getFlags() {
		return flags;
	}

	public int handleKey( int nKeyCode) {
		int nSelected = -1;

		// UP sets direction +1 and DOWN -1, but only in a scrollable view.
		switch( nKeyCode)
		{
			case Canvas.UP:
			case Canvas.DOWN:
				if ((flags & SCROLLABLE) == SCROLLABLE) {
					scrollDir = +1;

					if (nKeyCode == Canvas.DOWN) {
						scrollDir = -1;
					}
				}
			break;
		}
		// Soft keys come from GameScreen.getLastAction, not nKeyCode. Action 3 returns 0 when a
		// right label exists, FIRE returns 1 when a left label exists, and anything else returns
		// -1.
		switch (GameScreen.getLastAction()) {

			case 3:
			{
				flags &= ~LEFT_SELECTED;
				if (GameScreen.rightMessage.length() > 0)
					nSelected = 0;
				break;
			}
			case Canvas.FIRE: {
				flags |= LEFT_SELECTED;
				if (GameScreen.leftMessage.length() > 0)
					nSelected = 1;
				break;
			}
		}

		return nSelected;
	}

	public void resetScroll()
	{
		scrollDir = 0;
	}

	public void paint( Graphics g) {
		if (scrollDir == -1 && (topLine + visibleRows >= lineCount))
			scrollDir = 0;
		if (scrollDir == +1 && topLine <= 0)
			scrollDir = 0;

		// scroll starts a new step only when none is running.
		scroll( scrollDir);
		scrollOffset += scrollDelta;
		scrollTicks += GameState.scrollStep(scrollDelta);
		// A step ends once its scrollStep values add up to 9; zeroing scrollDelta lets the next
		// scroll call begin another.
		if (scrollTicks >= 9) {
			scrollDelta = scrollTicks = 0;
		}

		// The caller's clip is saved below and restored at the end, so later drawing is not
		// confined to this view.
		int clipHeight = height;
		int clipWidth = left + width;

		int referenceHeight = height - 1;
		int referenceWidth = width - 1;

		// Cache clip
		final int tX = g.getClipX();
		final int tY = g.getClipY();
		final int tW = g.getClipWidth();
		final int tH = g.getClipHeight();

		// Set viewport
		g.setClip(left, top, clipWidth, height);

		// Fill window background
		for (int y = 0; y < GameScreen.screenHeight; y+= tileImage.getHeight()) {
			for (int x = 0; x < GameScreen.screenWidth; x+=tileImage.getWidth()) {
				g.drawImage( tileImage, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setColor( 255, 255, 255);

		// Draw View Bounding Rect
		g.setColor( 0, 0, 0);
		g.drawRect( left, top, referenceWidth, referenceHeight);

		g.setColor( 255, 255, 255);
		g.drawRect( left, top + 1, referenceWidth, referenceHeight - 2);

		if ((flags & SCROLLABLE) == SCROLLABLE) {
			// Scrollbar: a 2-px track at the right edge and a line for the thumb, running from
			// scrollRows down by thumbHeight.
			g.drawRect( clipWidth - (2 + 1), top + 1, 2, referenceHeight - 2);
			g.drawLine( clipWidth - 2, top + 1 + scrollRows, clipWidth - 2, top + scrollRows + thumbHeight);
		}

        // Set clip for draw image
		g.setClip( left + 1, top + 2, clipWidth - (2 + 1), clipHeight - (2 + 2));

		// User defined icons
		for (int i = 0, n = icons.length; i < n; i++)
		{
			// Icons are centred on an 87-px-wide area. Each word packs the image number in its top
			// byte, x in bits 14 to 23 and y in bits 4 to 13. Icon i also moves down by 16 + 28i
			// px and by scrollOffset.
			int xQ = (GameScreen.screenWidth - 87) >> 1;
			int k  =  (int) icons[i];

			g.drawImage(
					ResourceFile.loadImage( IMG_IDX_OFFSET + ((k & ICON_R_MASK) >> ICON_R_SHIFT)),
					xQ + left + (int)((k >> ICON_X_SHIFT) & 0x000003FF),
					top + (int)(((k >> ICON_Y_SHIFT) & 0x000003FF) + scrollOffset + (i+1)*16 + i*12),
					Graphics.TOP | Graphics.LEFT);
		}

		// Draw string list
		int tx = left + 1, ty = top + OFFSET_Y, rowNum = -(scrollOffset / ROW_H);

		// rowNum is the number of rows scrolled past: scrollOffset -34 gives rowNum 2, and adding
		// scrollOffset later brings that row back to the top.
		ty = top + OFFSET_Y + (rowNum * ROW_H);

		// The cache moves one line per frame. Scrolling down drops the first string and adds the
		// line after the last cached one, or an empty string past the end.
		if (rowNum > firstLine) {
			// scroll down one line

			int newLine = rowNum + lineCache.length - 1;
			firstLine = rowNum;

			int i;

			for (i = 0; i < lineCache.length - 1; i++)
				lineCache[i] = lineCache[i + 1];

			if (newLine >= lineCount)
				lineCache[i] = "";
			else {
				lineCache[i] = new String( copyBytes( text, lineOffsets[newLine], (lineOffsets[newLine + 1] - lineOffsets[newLine])));
			}
		}

		// Scrolling up shifts the strings down and decodes the line before the old firstLine into
		// slot 0.
		if (rowNum < firstLine) {
			// scroll up one line

			int newLine = firstLine - 1;
			firstLine = rowNum;

			if (newLine < 0)
				newLine = 0;

			for (int i = lineCache.length - 1; i > 0; i--)
				lineCache[i] = lineCache[i - 1];

			lineCache[0] = new String( copyBytes( text, lineOffsets[newLine], (lineOffsets[newLine + 1] - lineOffsets[newLine])));
		}

		int currentLine = 0;

		// Draws cached lines from the top, skipping rows above the view and stopping at the bottom
		// edge or the end of the cache.
		while (ty + scrollOffset < height
				&& currentLine < lineCache.length)
		{
			if (ty + scrollOffset >= 0) {
				// Each line is centred and drawn twice, black one pixel down and right and then
				// white, to give a shadow.
				int lineLeft = left
					+ (width - GameScreen.stringWidth( lineCache[currentLine])
					>> 1);

				lineLeft += 1;

				g.setColor( 0, 0, 0);
				g.drawString( lineCache[currentLine],
								lineLeft + 1,
								ty + scrollOffset + 1,
								Graphics.TOP | Graphics.LEFT);
				g.setColor( 255, 255, 255);
				g.drawString( lineCache[currentLine],
								lineLeft,
								ty + scrollOffset,
								Graphics.TOP | Graphics.LEFT);
			}

			ty += ROW_H;

			currentLine++;
		}

		// Restore clip
		g.setClip( tX, tY, tW, tH);
	}

	/**
	 * Counts bytes from offset up to the next CR or the buffer end, not counting the CR.
	 */
	private int findLineEnd( byte[] text, int offset) {
		int length = text.length, count = 0;

		for (int i = offset; i < length; i++) {
			if (text[i] == CRLF)
				return count;
			else
				count++;
		}

		return count;
	}

	private byte[] copyBytes( byte[] src, int offset, int numBytes) {

		byte[] newBytes = new byte[numBytes];

		for (int i = 0; i < numBytes; i++) {
			newBytes[i] = src[offset + i];
		}

		return newBytes;
	}

	private byte[] extractLine( byte[] src, int offset) {
		int i;

		int lineEnd;

		lineEnd = findLineEnd( src, offset);

		byte[] newBytes = new byte[lineEnd];

		for (i = 0; i < lineEnd; i++) {
			newBytes[i] = src[offset + i];
		}

		return newBytes;
	}

	private int renderLine( byte fill, int length, int style, int i, int textIndex)
	{
		// Takes the next CR-terminated line of sourceText and writes it into length bytes at
		// textIndex, padded with fill. A line that exactly fills the slot, or AUTO, is
		// left-aligned, and a longer line is cut. Fill '0' forces right alignment, so '7' in a
		// 3-byte slot gives 007. CENTER puts half the spare fill before the text, so 'x' in 5
		// bytes gives two fills, x, then two fills.
		String line = new String( extractLine( sourceText.getBytes(), textOffset));

		int strLength = line.length();
		// Skips the line and its CR so the next call reads the following line.
		textOffset += strLength + 1;

		byte[] tmpText = line.getBytes();

		int nCopyLength = length;
		int nSpaceLength = length - strLength;

		if (length == strLength)
			style = STYLE_LEFT;

		if (style == STYLE_AUTO)
		{
			style = STYLE_LEFT;
			if (strLength <= length)
				nCopyLength = strLength;
		}
		if (nSpaceLength < 0)
		{
			nSpaceLength = 0;
			nCopyLength = length;
			strLength = length;
		}
		if (fill == '0')
			style = STYLE_RIGHT;

		switch (style) {
			case STYLE_CENTER:
				nSpaceLength /= 2;
				break;
			case STYLE_LEFT:
				nSpaceLength = 0;
				break;
		}

		int index = 0;

		for (int k = 0; k < nSpaceLength; k++) {
			text[textIndex + k] = fill;
			index++;
		}
		for (int k = 0; k < strLength; k++) {
			text[textIndex + k + index] = tmpText[k];
		}

		index += strLength;
		for (int k = textIndex + index; k < textIndex + length; k++) {
			text[k] = fill;
		}

		// Returns the text length for AUTO when it fits and the slot length otherwise; the
		// constructor advances textIndex by this.
		return nCopyLength;
	}

	private void scroll( int nDir)
	{
		// Starts a step only after the previous one ends. A positive nDir moves content down one
		// row while the thumb and topLine move up one.
		if (scrollDelta == 0) {
			scrollDelta = nDir * ROW_H; // par paquets de ROW_H
			scrollRows -= nDir * rowHeight;
			topLine -= nDir;
		}
	}

	/**
	 * CONTROL_SIZE is the four header bytes after the leading size int.
	 */
	public static final int CONTROL_SIZE = 4, ROW_H = 17;
	public static final int CRLF = (byte) 13;
	public static final int CHAR_ICON_GO = 73;
	public static final int ICON_R_MASK = 0xFF000000;
	public static final int ICON_R_SHIFT = 24;
	public static final int ICON_X_SHIFT = 14;
	public static final int ICON_Y_SHIFT =  4;
	public static final int IMG_IDX_OFFSET  = 131;
	public static final int OFFSET_Y        =   2;

	/**
	 * Bits of flags.
	 */
	public static final int SCROLLABLE    = 0x004;
	public static final int YES_NO        = 0x010;
	public static final int LEFT_SELECTED = 0x200;

	/**
	 * Style codes are the ASCII values of C, L, R and l as stored in the resource.
	 */
	public static final int STYLE_CENTER = 67;
	public static final int STYLE_LEFT   = 76;
	public static final int STYLE_RIGHT  = 82;
	public static final int STYLE_AUTO   = 108;
}
