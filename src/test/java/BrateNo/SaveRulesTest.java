/*
 * Checks the save record's helpers directly on GameCanvas.saveData, without playing: bit fields,
 * packed bytes, the best totals and level bests GameScreens keeps there, and PackFile's mapping
 * from an entry index to a chunk file. The @Before blank record means each test sees only the
 * bytes it writes.
 */
package BrateNo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The save record's bit fields, the best totals and the pack's chunk names: rules that need no pack. */
public class SaveRulesTest {
	@Before
	public void emptyRecord() {
		GameCanvas.saveData = new byte[300];
	}

	@Test
	public void bitFieldsAreBigEndianAndKeepTheirNeighbours() {
		GameCanvas.saveData[0] = (byte) 0xff;
		// Bits count from the top of byte 0: bits 2-5 are mask 0x3c, so 0xff keeps 0xc3 and gains
		// 0x5 << 2 = 0x14, giving 0xd7.
		GameCanvas.writeBits(2, 4, 0x5);			// bits 2-5 of byte 0
		assertEquals(0xd7, GameCanvas.saveData[0] & 0xff);
		assertEquals(0x5, GameCanvas.readBits(2, 4));
		assertEquals(0x7, GameCanvas.readBits(4, 4));

		// Bits 12-19 put 0xa in the low half of byte 1 and 0x3 in the high half of byte 2.
		GameCanvas.writeBits(12, 8, 0xa3);			// across a byte boundary
		assertEquals(0x0a, GameCanvas.saveData[1]);
		assertEquals(0x30, GameCanvas.saveData[2] & 0xff);
		assertEquals(0xa3, GameCanvas.readBits(12, 8));
	}

	@Test
	public void packedBytesPutTheFirstByteHighestAndFillTheSignBit() {
		GameCanvas.writePacked(8, 4, 0x12345678);
		assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78}, java.util.Arrays.copyOfRange(GameCanvas.saveData, 8, 12));
		assertEquals(0x12345678, GameCanvas.readPacked(8, 4));
		GameCanvas.saveData[8] = (byte) 0xff;
		assertEquals(0xff345678, GameCanvas.readPacked(8, 4));
		GameCanvas.writePacked(160, 1, 300);		// only the low byte is kept
		assertEquals(44, GameCanvas.readPacked(160, 1));
	}

	@Test
	public void pendingTotalIsRankedIntoTheBestThreeAndCleared() {
		// Offsets 0, 4 and 8 hold the best three totals and 12 a pending one; 400 pushes 300 down
		// and 100 falls off.
		GameCanvas.writePacked(0, 4, 500);
		GameCanvas.writePacked(4, 4, 300);
		GameCanvas.writePacked(8, 4, 100);
		GameCanvas.writePacked(12, 4, 400);
		GameScreens.sortHighScores();
		assertEquals(500, GameCanvas.readPacked(0, 4));
		assertEquals(400, GameCanvas.readPacked(4, 4));
		assertEquals(300, GameCanvas.readPacked(8, 4));
		assertEquals(0, GameCanvas.readPacked(12, 4));

		GameScreens.sortHighScores();				// nothing pending: no change
		assertEquals(300, GameCanvas.readPacked(8, 4));

		GameCanvas.writePacked(12, 4, 50);			// below all three: dropped
		GameScreens.sortHighScores();
		assertEquals(500, GameCanvas.readPacked(0, 4));
		assertEquals(300, GameCanvas.readPacked(8, 4));
	}

	@Test
	public void totalIsTheSumOfTheTenLevelBestsAndABestOnlyRises() {
		for (int level = 0; level < 10; level++)
			GameScreens.setHighScore(level, level * 10);
		// Level bests are four-byte values from offset 162, so level 3's is at 174; 5 leaves 30
		// but 95 replaces 90, making 0+10+...+80+95 = 455.
		GameScreens.updateHighScore(3, 5);
		GameScreens.updateHighScore(9, 95);
		assertEquals(30, GameScreens.getHighScore(3));
		assertEquals(30, GameCanvas.readPacked(162 + 12, 4));
		assertEquals(455, GameScreens.totalScore());
	}

	@Test
	public void chunkNameFindsThePackAndTheLocalIndex() throws Exception {
		Field sizes = PackFile.class.getDeclaredField("chunkSizes");
		Field count = PackFile.class.getDeclaredField("chunkCount");
		Field local = PackFile.class.getDeclaredField("localOffset");
		Method chunkName = PackFile.class.getDeclaredMethod("chunkName", int.class);
		for (Field f : new Field[] {sizes, count, local})
			f.setAccessible(true);
		chunkName.setAccessible(true);
		// The chunk table is static and later tests read the real pack through it, so its values
		// are put back in finally.
		Object keptSizes = sizes.get(null);
		short keptCount = count.getShort(null);
		try {
			// With chunks of 10, 95 and 20 entries starting at 0, 10 and 105, index 15 is entry 5
			// of the chunk named for 10, and 110 entry 5 of the one named for 105.
			sizes.set(null, new int[] {10, 95, 20});
			count.setShort(null, (short) 3);
			assertEquals("r000.pak", chunkName.invoke(null, 9));
			assertEquals(9, local.getInt(null));
			assertEquals("r010.pak", chunkName.invoke(null, 15));
			assertEquals(5, local.getInt(null));
			assertEquals("r105.pak", chunkName.invoke(null, 110));
			assertEquals(5, local.getInt(null));
		} finally {
			sizes.set(null, keptSizes);
			count.setShort(null, keptCount);
		}
	}
}
