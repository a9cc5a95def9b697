package BrateNo;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** ScrollText's aligned fields and the pack's record lists, read from the real pack. */
public class PageRulesTest {
	@BeforeClass
	public static void pack() throws Exception {
		Emulator.newGame();
	}

	/** Aligns the fourth line of the page's text into a field at the start of its text. */
	static String align(char pad, int width, char alignment, String value) throws Exception {
		ScrollText page = new ScrollText(0, "1\r2\r3\r" + value + "\r", 102);
		Method m = ScrollText.class.getDeclaredMethod("alignText", byte.class, int.class, int.class, int.class, int.class);
		m.setAccessible(true);
		int advance = (Integer) m.invoke(page, (byte) pad, width, (int) alignment, 3, 0);
		java.lang.reflect.Field f = ScrollText.class.getDeclaredField("textData");
		f.setAccessible(true);
		return new String((byte[]) f.get(page), 0, width) + "|" + advance;
	}

	@Test
	public void fieldsPadByTheirAlignment() throws Exception {
		assertEquals("....ab|6", align('.', 6, 'R', "ab"));
		assertEquals("..ab..|6", align('.', 6, 'C', "ab"));
		assertEquals("ab....|2", align('.', 6, 'l', "ab"));		// left: later text overwrites the padding
		assertEquals("abcdef|6", align('.', 6, 'C', "abcdef"));	// an exact fit is left-aligned
		assertEquals("abcd|4", align('.', 4, 'R', "abcdefg"));	// too long: cut to the field
		assertEquals("0007|4", align('0', 4, 'C', "7"));		// zero padding is always right-aligned
	}

	@Test
	public void recordsAreFoundPastTheLengthsOfTheOnesBefore() {
		assertEquals("New game", GameCanvas.readRecordString(13, 0));
		assertEquals("Back", GameCanvas.readRecordString(13, 7));
		assertEquals("", GameCanvas.readRecordString(15, 28));
		assertEquals("Paused", GameCanvas.readRecordString(15, 31));
	}
}
