package BrateNo;

import static BrateNo.GameScreens.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The chain levels: 2 (a kind-11 porter) and 4 (a kind-5 catcher keyed per chain). */
public class ChainLevelTest {
	static final int[] KEYS = {-3, -7, -4};	// level 4's chains: actions 2, 8 and 5


	/** posY of actor 0 less the bottom of an unused item on the chain after the next advance, if that lies in lo..hi. */
	static boolean due(int chain, int lo, int hi) {
		for (int row = chainData[chain * 7 + 5]; row != chainData[chain * 7 + 6]; row = (row + 1) % chainLength) {
			int s = (chain * chainLength + row) * 2;
			int d = actors[0].posY - chainData[chain * 7 + 1] - (chainSlots[s + 1] + chainData[chain * 7 + 3] >> 3);
			if ((chainSlots[s] & 256) == 0 && d >= lo && d <= hi)
				return true;
		}
		return false;
	}

	/** Plays frames until an item on the chain is d px above posY once advanced, then presses its key. */
	static void pressAt(GameCanvas c, int chain, int d) {
		for (int i = 0; i < 300 && !due(chain, d, d); i++)
			Emulator.frames(c, 1);
		Emulator.press(c, KEYS[chain]);
	}

	@Test
	public void waterfallWonByCatchingEveryFish() throws Exception {
		GameCanvas c = Emulator.playLevel(4);
		assertEquals(5, actors[0].kind);
		for (int i = 0; i < 2000 && loaded; i++) {
			int chain = 0;
			while (chain < 3 && !due(chain, -5, 3))
				chain++;
			if (chain < 3)
				Emulator.press(c, KEYS[chain]);
			else
				Emulator.frames(c, 1);
		}
		assertTrue(Emulator.reach(c, GameCanvas.STATE_RESULTS, 5));
		assertEquals(15, energy);
		assertTrue(score >= 34 * 10);
	}

	@Test
	public void waterfallLostByPressingAtNothing() throws Exception {
		GameCanvas c = Emulator.playLevel(4);
		for (int i = 0; i < 15; i++)
			Emulator.press(c, -7);
		assertEquals(0, energy);
		assertEquals(0, score);
		assertEquals(12, messageIndex);
		assertTrue(Emulator.reach(c, GameCanvas.STATE_GAME_OVER, 30));
	}

	/** Chain 0's first fish, caught in the good band, is marked used: a second press finds nothing. */
	@Test
	public void caughtItemIsUsedAndScoresOnce() throws Exception {
		GameCanvas c = Emulator.playLevel(4);
		int head = chainData[5];
		pressAt(c, 0, -1);
		assertEquals(256, chainSlots[head * 2] & 256);
		assertEquals(10, score);
		Emulator.press(c, KEYS[0]);
		assertEquals(10, score);
		assertEquals(14, energy);
	}

	/** More than side px above posY is early (entry 8), exactly side perfect (10), less good (9). */
	@Test
	public void catchBands() throws Exception {
		GameCanvas c = Emulator.playLevel(4);
		assertEquals(3, ScriptedActor.scriptData[1 + 2]);
		pressAt(c, 0, 5);
		assertEquals(13, messageIndex);
		assertEquals(5, score);
		pressAt(c, 1, 3);
		assertEquals(15, messageIndex);
		assertEquals(5 + 25, score);
		pressAt(c, 2, 1);
		assertEquals(14, messageIndex);
		assertEquals(5 + 25 + 10, score);
	}

	/** Chain 0 of level 2 starts at 12 eighths a frame; its first item drops once it reaches the end. */
	@Test
	public void itemsAdvanceInEighthsAndDropAtTheEnd() throws Exception {
		GameCanvas c = Emulator.playLevel(2);
		while (chainData[5] == chainData[6])
			Emulator.frames(c, 1);
		int head = chainData[5], speed = chainData[3], pos = chainSlots[head * 2 + 1];
		assertEquals(12, speed);
		for (; pos + speed >> 3 < chainData[2]; pos += speed) {
			assertEquals(head, chainData[5]);
			assertEquals(pos, chainSlots[head * 2 + 1]);
			Emulator.frames(c, 1);
		}
		assertEquals(pos, chainSlots[head * 2 + 1]);
		Emulator.frames(c, 1);
		assertEquals(head + 1, chainData[5]);
	}

	/** Does a chain's window hold, or soon hold, an unused item that costs energy? */
	static boolean harmful(int chain, int ahead) {
		for (int row = chainData[chain * 7 + 5]; row != chainData[chain * 7 + 6]; row = (row + 1) % chainLength) {
			int s = (chain * chainLength + row) * 2;
			if ((chainSlots[s] & 256) == 0 && spriteData[chainSlots[s] * spriteFieldCount + 6] < 0
					&& chainSlots[s + 1] >> 3 >= chainData[chain * 7 + 2] - ahead)
				return true;
		}
		return false;
	}

	@Test
	public void conveyorWonByDodgingTheBombs() throws Exception {
		GameCanvas c = Emulator.playLevel(2);
		ScriptedActor porter = actors[0];
		assertEquals(11, porter.kind);
		for (int i = 0; i < 2000 && loaded; i++) {
			int here = (porter.posX - chainData[0]) / (chainData[7] - chainData[0]);
			int to = here;
			for (int d = 2; d > 0; d--)	// the nearest belt without danger; right first
				for (int k : new int[] {here - d, here + d})
					if (k >= 0 && k < 3 && !harmful(k, 40)
							&& (d == 1 || !harmful((k + here) / 2, 24)))
						to = k;
			if (porter.state == 0 && harmful(here, 40) && to != here)
				Emulator.press(c, to > here ? -4 : -3);
			else
				Emulator.frames(c, 1);
		}
		assertTrue(Emulator.reach(c, GameCanvas.STATE_RESULTS, 5));
		assertEquals(15, energy);
		assertTrue(score > 0);
	}

	@Test
	public void conveyorLostStandingStill() throws Exception {
		GameCanvas c = Emulator.playLevel(2);
		assertTrue(Emulator.reach(c, GameCanvas.STATE_GAME_OVER, 2000));
		assertEquals(0, energy);
	}
}
