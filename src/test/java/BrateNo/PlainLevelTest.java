package BrateNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 6, "Echo": the echo (slot 1) plays a tune, the player (slot 0) repeats it. */
public class PlainLevelTest {
	static final int[] KEYS = { 55, -3, 49 };	// lanes 0, 1, 2: actions 9, 2, 49

	/** Plays until the player waits for a key, and returns the command it waits for. */
	static int nextCommand(GameCanvas c) {
		while (GameScreens.actors[0].state != 9)
			Emulator.frames(c, 1);
		return GameScreens.commands[GameScreens.groundColor + GameScreens.actors[0].counter];
	}

	/** Holds the lane's key for the command's length + 'off' ticks, lets go and plays 2 frames. */
	static void repeat(GameCanvas c, int cmd, int lane, int off) {
		Emulator.hold(c, KEYS[lane], (cmd & 31) + 1 + off);
		Emulator.frames(c, 2);
	}


	@Test
	public void repeatingEveryTuneWins() throws Exception {
		GameCanvas c = Emulator.playLevel(6);
		for (int i = 0; i < 3000 && GameScreens.loaded; i++) {
			if (GameScreens.actors[0].state == 9) {
				int cmd = nextCommand(c);
				repeat(c, cmd, cmd >> 5, 0);
			} else
				Emulator.frames(c, 1);
		}
		assertTrue(Emulator.reach(c, 11, 5));
		assertEquals(3 * 20 * 17, GameScreens.score);	// 3 tunes of 2+3+4+5+6 commands
		assertEquals(15, GameScreens.energy);
	}

	@Test
	public void wrongKeysLose() throws Exception {
		GameCanvas c = Emulator.playLevel(6);
		for (int round = 0; round < 15; round++) {
			int cmd = nextCommand(c);
			repeat(c, cmd, ((cmd >> 5) + 1) % 3, 0);
			assertEquals(14 - round, GameScreens.energy);
			while (GameScreens.actors[0].state == 12)
				Emulator.frames(c, 1);
		}
		assertTrue(Emulator.reach(c, 12, 30));
		assertEquals(0, GameScreens.score);
	}

	/** A release matches when the lane agrees and the held length is within 3 ticks: 10 points, 7
	 *  more on the exact length. A miss costs energy and takes the echo's tune back a command. */
	@Test
	public void repeatMatching() throws Exception {
		GameCanvas c = Emulator.playLevel(6);
		ScriptedActor player = GameScreens.actors[0], echo = GameScreens.actors[1];
		int cmd = nextCommand(c);				// round 1 of 2: middle 2, bottom 6
		repeat(c, cmd, 1, 0);
		assertEquals(17, GameScreens.score);
		cmd = nextCommand(c);
		repeat(c, cmd, 0, 3);
		assertEquals(27, GameScreens.score);
		assertEquals(13, player.state);			// matched: the echo cheers, the tune grows
		assertEquals(5, echo.animFrame);
		cmd = nextCommand(c);					// round 2 of 3
		repeat(c, cmd, 1, -1);
		assertEquals(37, GameScreens.score);
		cmd = nextCommand(c);
		repeat(c, cmd, 0, -4);					// 4 ticks short
		assertEquals(12, player.state);
		assertEquals(14, GameScreens.energy);
		assertEquals(4, echo.threshold);
		while (player.state == 12)
			Emulator.frames(c, 1);
		assertEquals(3, echo.threshold);		// round 3 plays 3 again
		cmd = nextCommand(c);
		repeat(c, cmd, 2, 0);					// wrong lane
		assertEquals(13, GameScreens.energy);
		assertEquals(37, GameScreens.score);
	}
}
