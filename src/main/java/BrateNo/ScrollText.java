package BrateNo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable text page with aligned fields and inline images, read from a
 * pack resource.
 */
public final class ScrollText {
	private static final int SCROLL = 0x4;			// Scrolling enabled
	private static final int CHOICE = 0x10;			// One line less per page
	private static final int CONFIRMED = 0x200;		// Set by action 8, cleared by action 3

	// Display region
	private int left, top;
	private int width, height;
	private int flags;
	private String text;			// Lines inserted into aligned fields
	private int textPos;			// Read position in text

	private int scrollLine;			// Top line of the displayed text
	private int scrollDir;			// Scroll direction, so you don't have to
									// keep a key held to keep it scrolling.
	private int pendingScroll;
	private int scrollY;			// Text scroll offset in pixels
	private int scrollTicks;		// Pixels scrolled in the current step
	private int scrollStep;
	private int pixelsPerLine;		// Scroll bar pixels per text line
	private int markerOffset;
	private int markerLength;
	private int pageLines;			// Lines shown per page
	private int firstLine;			// Line held in visibleLines[0]
	private int lineCount;

	private int lineOffsets[];		// Offset of each text line
	private byte textData[];		// Array of stripped and aligned text
	private int inlineCodes[];		// Parameters and positions for inline images
	private String visibleLines[];	// Array for intermediate String objects

	public static Image background;

	public ScrollText(int parms, String str, int index) {
		int pos = 0;					// Written byte position in textData
		byte b[] = new byte[1];			// Temp buffer
		int fieldCount = 0;				// Number of aligned fields so far
		String yesText, noText;

		int inlineCount;
		int inlines = 0;

		// Display region
		left = 0;
		top = 0;
		width = GameCanvas.screenWidth;
		height = GameCanvas.screenHeight;
		textPos = 0;

		flags = parms;
		flags |= SCROLL;				// Enable scrolling

		if ((flags & CHOICE) == CHOICE) {
			yesText = "OUI";
			noText = "NON";
		}

		pendingScroll = 0;

		text = str;
		scrollDir = 0;

		PackFile file = PackFile.openResource(index);
		int dataLength = file.readInt();// Read length of data stream
		dataLength -= 4;
		lineCount = file.readByte() & 0xff;
		int len = (file.readByte() & 0xff) << 8;
		len |= file.readByte() & 0xff;
		inlineCount = file.readByte() & 0xff;

		// Two spare bytes hold the line breaks appended at the end.
		textData = new byte[len+2];
		inlineCodes = new int[inlineCount];
		// One slot for line 0, one per carriage return, and two for the closing breaks.
		lineOffsets = new int[lineCount+3];
		lineOffsets[0] = 0;

		byte value;
		int x = 1;
		for (int i = 0; i < dataLength; i++) {
			b[0] = file.readByte();
			if (b[0] != -1) {
				// Process a normal character
				if (b[0] == 13) {
					lineOffsets[x++] = pos;
				} else {
					textData[pos++] = b[0];
				}
			} else {
				// Decode a pack escape sequence
				value = file.readByte();
				switch (value) {
				case 73:
					// Inline image: position and image index packed in four
					// bytes.
					int cd = (file.readByte() & 0xff) << 24;
					cd |= (file.readByte() & 0xff) << 16;
					cd |= (file.readByte() & 0xff) << 8;
					cd |= file.readByte() & 0xff;
					// Layout: image offset in bits 24-31, x in bits 14-23, y in bits 4-13;
					// 0x020400A0 is image 118 at x 16, y 10.
					inlineCodes[inlines] = cd;
					// Counts the code byte and four data bytes; the loop's own increment covers
					// the escape byte.
					i += 5;
					inlines++;
					break;
				default:
					// Aligned field: the escape byte is the pad character,
					// followed by the field width and the alignment.
					int blockLength = file.readByte() & 0xff;
					int alignment = file.readByte() & 0xff;
					pos += alignText(value, blockLength, alignment, fieldCount, pos);

					// Counts the pad byte, width and alignment.
					i += 3;
					fieldCount++;
					break;
				}
			}
		}

		// Counts the line after the last carriage return. Two line breaks end the text.
		lineCount++;
		lineOffsets[x++] = pos;
		lineOffsets[x++] = pos+1;
		textData[pos++] = 10;
		textData[pos++] = 10;

		scrollY = 0;
		scrollTicks = 0;
		scrollStep = 0;
		markerOffset = 0;
		scrollLine = 0;

		// Lines that fit on one page.
		pageLines = height / 10;
		if ((flags & CHOICE) == CHOICE)
			pageLines--;

		// Disable scrolling if there is less text than the screen can show.
		if ((lineCount - pageLines) < 0) {
			flags &= ~SCROLL;
		}

		// Prepare the thumb for drawing.
		pixelsPerLine = (height-2) / lineCount;

		// This gives a good estimate of the correct value.
		markerLength = pixelsPerLine * pageLines;

		// Handle the final pixels on larger scrollbars.
		markerLength += (height-2) % lineCount;

		// Make sure the thumb always takes up at least one pixel.
		if (pixelsPerLine <= 0) {
			pixelsPerLine = 1;
			markerLength = 1;
		}

		// Keep only as many line strings as fit on the screen, plus two.
		int lineLength = lineCount;
		int screenLines = ((GameCanvas.screenHeight / 10) + 2);
		if (lineLength > screenLines) {
			lineLength = screenLines;
		}

		// Now let's set the visible line segments.
		visibleLines = new String[lineLength];
		firstLine = 0;
		String buffer;
		for (int line = 0; line < lineLength; line++) {
			buffer = new String(copyBytes(textData, lineOffsets[line], lineOffsets[line+1] - lineOffsets[line]));
			visibleLines[line] = buffer;
		}
		buffer = null;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * Take key actions and digest them into a suitable return code.
	 */
	public int onKey(int action) {
		int result = -1;

		switch (action) {
		case GameCanvas.KEY_UP:
		case GameCanvas.KEY_DOWN:
			// Actions 1 and 6 scroll up and down.
			if ((flags & SCROLL) == SCROLL) {
				this.scrollDir = 1;
				if (action == GameCanvas.KEY_DOWN)
					this.scrollDir = -1;
			}
			break;
		case 3:
			flags &= ~CONFIRMED;
			result = 0;
			break;
		case GameCanvas.KEY_FIRE:
			flags |= CONFIRMED;
			result = 1;
			break;
		}

		return result;
	}

	/**
	 * Stops the continuous scrolling that onKey started.
	 */
	public void resetScroll() {
		scrollDir = 0;
	}

	/**
	 * background must be set before the first paint.
	 */
	public void paint(Graphics g) {
		final int MAX_SPEED = 10;

		// Stop scrolling at either end of the text.
		if (scrollDir == 1 && (scrollLine <= 0))
			scrollDir = 0;
		if (scrollDir == -1 && (scrollLine + pageLines >= lineCount))
			scrollDir = 0;
		scroll(scrollDir);		// Offset scrollLine

		// Animated scrolling: moves the text by scrollStep each frame until a
		// whole line has been scrolled.
		scrollY += scrollStep;
		scrollTicks += GameScreens.absValue(scrollStep);
		// A step is 10 pixels, so a whole line moves in a single frame.
		if (scrollTicks >= MAX_SPEED-1) {
			scrollStep = 0;
			scrollTicks = 0;
		}

		int fullWidth = width, fullHeight = height;
		int fullLeft = left, fullRight = left + width;
		int fullTop = top, fullBottomOffset = height - 1;

		int clipLeft = g.getClipX();
		int clipTop = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(fullLeft, fullTop, fullRight, fullHeight);

		// Display the background image
		for (int py = 0; py < GameCanvas.screenHeight; py += background.getHeight()) {
			for (int px = 0; px < GameCanvas.screenWidth; px += background.getWidth())
				g.drawImage(background, px, py, Graphics.TOP | Graphics.LEFT);
		}

		g.setColor(0xffffff);
		if ((flags & SCROLL) == SCROLL) {
			// The surrounding area should fill the entire region.
			g.drawRect(fullRight-3, fullTop+1, 2, fullBottomOffset-2);

			// Draw the marker.
			int markerTop = fullTop + markerOffset;
			g.drawLine(fullRight-2, markerTop + 1, fullRight - 2, markerTop + markerLength);
		}

		// Set the text clipping region.
		int marginLeft = fullLeft + 1;
		int marginTop = fullTop + 2;
		g.setClip(marginLeft, marginTop, fullRight-3, fullHeight-4);

		int inlineLength = inlineCodes.length;
		for (int x = 0, data; x < inlineLength; x++) {
			// Images are placed on an 87-pixel-wide centred area and move
			// with the text.
			int imgLeft = ((GameCanvas.screenWidth-87) >> 1);

			final int assetLoc = 116;
			data = inlineCodes[x];
			// The y adjustment nets to -2 for every image. Each image is read from the pack again
			// on every paint.
			g.drawImage(PackFile.loadImage(assetLoc + ((data & 0xff000000) >> 24)), imgLeft + this.left + ((data >> 14) & 0x3ff), this.top + ((data >> 4) & 0x3ff) + scrollY + ((x+1) * -2) + (x * 2), 0);
		}

		// Work out the top text line and shift the cached line strings when
		// it has changed.
		String newLine;
		int dest = marginTop;
		// scrollY goes negative as the text moves up; -30 gives top line 3, drawn at marginTop.
		int lineTop = -(scrollY / 10);
		dest += lineTop * 10;

		// Scrolled down: drop the first line and load the next one, or an
		// empty string past the end of the text.
		if (lineTop > firstLine) {
			int newLineNo = lineTop + visibleLines.length - 1;
			firstLine = lineTop;

			int y = 0;
			for (y = 0; y < visibleLines.length-1; y++)
				visibleLines[y] = visibleLines[y+1];
			if (newLineNo >= lineCount) {
				visibleLines[y] = "";
			} else {
				newLine = (new String(copyBytes(textData, lineOffsets[newLineNo], lineOffsets[newLineNo+1] - lineOffsets[newLineNo])));
				visibleLines[y] = newLine;
			}
		}

		// Scrolled up: shift the lines down and load the line above.
		if (lineTop < firstLine) {
			int newLineNo = firstLine-1;
			firstLine = lineTop;

			if (newLineNo < 0)
				newLineNo = 0;

			int y = 0;
			for (y = visibleLines.length-1; y > 0; y--)
				visibleLines[y] = visibleLines[y-1];
			newLine = new String(copyBytes(textData, lineOffsets[newLineNo], lineOffsets[newLineNo+1] - lineOffsets[newLineNo]));
			visibleLines[y] = newLine;
		}

		// Draw the visible lines centred, with a shadow.
		int stringLeft;
		for (int y = 0; dest + scrollY < height && y < visibleLines.length; dest += 10, y++) {
			// Lines above the clip are skipped but still advance dest.
			if (dest + scrollY >= 0) {
				stringLeft = fullLeft + ((fullWidth - GameCanvas.measureText(visibleLines[y])) >> 1) + 1;

				// Shadow
				g.setColor(0x000000);
				g.drawString(visibleLines[y], stringLeft+1, dest + scrollY + 1, 0);

				g.setColor(0xffffff);
				g.drawString(visibleLines[y], stringLeft, dest + scrollY, 0);
			}
		}

		g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
	}

	/**
	 * Takes the next carriage-return-ended line of text and writes it padded into textData. It
	 * returns the bytes to advance, which for left alignment is the string length, so later writes
	 * overwrite any trailing padding.
	 */
	private int alignText(byte padChar, int fieldWidth, int align, int fieldIndex, int dest) {
		// Take the next line of the substitution text.
		String temp = new String(lineBytes(text.getBytes(), textPos));
		int stringLen = temp.length();
		textPos += stringLen + 1;	// Increase the readPos

		byte tempArray[] = temp.getBytes();

		int modLen = fieldWidth;	// Bytes taken up in textData
		int leftRounding = (fieldWidth - stringLen);
		// 'l', or a string that fits exactly, is left-aligned without
		// trailing padding.
		if ((fieldWidth == stringLen) || (align == 'l')) {
			align = 'L';
			if (stringLen <= fieldWidth)
				modLen = stringLen;
		}

		// Strings wider than the field are cut to it.
		if (leftRounding < 0) { leftRounding = 0; stringLen = fieldWidth; }

		// Zero padding is always right-aligned.
		if (padChar == '0') align = 'R';

		// Any other alignment, such as 'R', keeps all padding on the left. With pad '.' and width
		// 6, "ab" becomes "....ab", or "..ab.." for 'C'; a '0' pad of width 4 turns "7" into
		// "0007".
		switch (align) {
		case 'C':
			// Centre alignment.
			leftRounding /= 2;
			break;
		case 'L':
			// Left alignment text preprocessing.
			leftRounding = 0;
			break;
		}

		int leftPos = 0;
		for (; leftPos < leftRounding; leftPos++)
			textData[leftPos+dest] = padChar;
		int tempPos = 0;
		for (; tempPos < stringLen; tempPos++)
			textData[tempPos+leftPos+dest] = tempArray[tempPos];
		// Pad the rest of the available text.
		int rightPos = tempPos+leftPos;
		for (; rightPos < fieldWidth; rightPos++)
			textData[rightPos+dest] = padChar;

		return modLen;
	}

	private int findLineEnd(byte data[], int offset) {
		int count = 0;
		int length = data.length;
		for (int x = offset; x < length; x++) {
			// Stops at a carriage return or at the end of the array.
			if (data[x] == 13) {
				break;
			}
			count++;
		}

		return count;
	}

	private byte[] copyBytes(byte data[], int offset, int dataLen) {
		byte result[] = new byte[dataLen];

		// Copy the requested bytes.
		for (int x = 0; x < dataLen; x++)
			result[x] = data[x + offset];
		return result;
	}

	private byte[] lineBytes(byte data[], int offset) {
		// Length up to the next carriage return.
		int dataLen = findLineEnd(data, offset);
		byte result[] = new byte[dataLen];

		// Copy the line's bytes.
		for (int x = 0; x < dataLen; x++)
			result[x] = data[x + offset];
		return result;
	}

	/**
	 * Starts scrolling one line in the given direction, unless a scroll step
	 * is still in progress.
	 */
	private void scroll(int direction) {
		// A new direction is ignored until the running step finishes; direction 0 changes nothing.
		if (scrollStep == 0) {
			scrollStep = 10 * direction;
			markerOffset -= pixelsPerLine * direction;
			scrollLine -= direction;
		}
	}
}
