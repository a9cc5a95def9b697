package BrateNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 5, "Tuning": kind-16 timing bars started by the command script, a kind-0 player. */
public class SkyLevelTest {
	/** Plays until the bar in slot 's' runs and shows 'value' - 2, then stops it at 'value' with its key. */
	static void stopBar(GameCanvas c, int s, int value) {
		ScriptedActor bar = GameScreens.actors[s];
		while (bar.state != 2)
			Emulator.frames(c, 1);
		while (bar.accumulator < value - 2)
			Emulator.frames(c, 1);
		Emulator.press(c, bar.threshold == 0 ? -3 : -4);
	}


	@Test
	public void stoppingEveryBarOnItsLineWins() throws Exception {
		GameCanvas c = Emulator.playLevel(5);
		for (int i = 0; i < 600 && GameScreens.loaded; i++) {
			for (int s = 1; s < 5 && GameScreens.loaded; s++) {
				ScriptedActor bar = GameScreens.actors[s];
				if (bar.state == 2 && bar.accumulator >= bar.height - 4)
					Emulator.press(c, bar.threshold == 0 ? -3 : -4);
			}
			Emulator.frames(c, 1);
		}
		assertTrue(Emulator.reach(c, 11, 5));
		assertEquals(16 * 20, GameScreens.score);
		assertEquals(15, GameScreens.energy);
	}

	@Test
	public void neverPressingLoses() throws Exception {
		GameCanvas c = Emulator.playLevel(5);
		assertTrue(Emulator.reach(c, 12, 600));
		assertEquals(0, GameScreens.energy);
	}

	/** Left bars (height 70, range 6) pay 5 for 48-53, 10 for 54-63, 20 for 64-76 and play the player's
	 *  script 12; right bars (66, 4) pay 10 for 54-61, 20 for 62-70 and play script 9; a press under 48
	 *  or an overshoot costs energy and plays script 18. */
	@Test
	public void barBands() throws Exception {
		GameCanvas c = Emulator.playLevel(5);
		ScriptedActor player = GameScreens.actors[0];
		int[][] runs = { // slot, value stopped at, points, player script
				{ 1, 48, 5, 12 }, { 3, 60, 10, 9 }, { 2, 64, 20, 12 }, { 4, 46, 0, 18 },
				{ 1, 76, 20, 12 }, { 3, 62, 20, 9 }, { 2, 62, 10, 12 } };
		int energy = 15;
		for (int[] r : runs) {
			int score = GameScreens.score;
			stopBar(c, r[0], r[1]);
			assertEquals(0, GameScreens.actors[r[0]].state);
			assertEquals(r[1], GameScreens.actors[r[0]].accumulator);
			assertEquals(r[2], GameScreens.score - score);
			assertEquals(r[3], player.scriptPc);
			assertEquals(r[2] == 0 ? --energy : energy, GameScreens.energy);
		}
		// The right bar (height 66, range 4) overshoots by itself past 70.
		ScriptedActor bar = GameScreens.actors[4];
		while (bar.state != 2)
			Emulator.frames(c, 1);
		while (bar.state == 2)
			Emulator.frames(c, 1);
		assertEquals(72, bar.accumulator);
		assertEquals(18, player.scriptPc);
		assertEquals(energy - 1, GameScreens.energy);
	}
}
