/*
 * Exercises the track levels in two ways: whole runs of levels 1 and 9 driven through Emulator key
 * presses and frames, and short hand-written command scripts stepped one runCommands call at a
 * time. Almost all game state lives in static GameScreens fields, so each test resets it by
 * loading a level and then overwriting actorCount, the command script and its cursor. The last
 * tests build bare ScriptedActor objects to pin down the collision and damage arithmetic without a
 * running level.
 */
package BrateNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Track levels (type 1): level 1 "The Road" and level 9 "Ambush", and the rules they run on. */
public class TrackLevelTest {

	/**
	 * The GameScreens instance is private to the canvas, so reflection is the only way to reach
	 * the instance method runCommands.
	 */
	static GameScreens screens(GameCanvas c) throws Exception {
		Field f = GameCanvas.class.getDeclaredField("gameScreens");
		f.setAccessible(true);
		return (GameScreens) f.get(c);
	}

	/** Level 1 loaded, its own script cleared away: only the player in slot 0. */
	static GameScreens emptyRoad(byte... commands) throws Exception {
		GameScreens s = screens(Emulator.playLevel(1));
		// Keeping only slot 0 makes the next spawn land in slot 1, which the slot numbers asserted
		// later depend on.
		GameScreens.actorCount = 1;
		GameScreens.commands = commands;
		GameScreens.commandPos = 0;
		GameScreens.commandState = 1;
		return s;
	}

	@Test
	public void roadIsWonByShootingAheadAndSteppingAsideFromChasers() throws Exception {
		GameCanvas c = Emulator.playLevel(1);
		// The run ends after 800 frames, when the canvas leaves state 9, or when the level
		// unloads, whichever comes first.
		for (int f = 0; f < 800 && Emulator.state(c) == 9 && GameScreens.loaded; f++) {
			ScriptedActor p = GameScreens.actors[0];
			// By default every third frame fires; a kind-4 chaser on the player's row, to its left
			// and under 150 pixels away, replaces that with a row change: up (-1) when below
			// rowBaseY, down (-2) otherwise.
			int key = f % 3 == 0 ? -7 : 0;
			for (int i = 1; i < GameScreens.actorCount; i++) {
				ScriptedActor e = GameScreens.actors[i];
				if (e.kind == 4 && e.posY == p.posY && e.posX < p.posX && p.posX - e.posX < 150)
					key = p.posY > GameScreens.rowBaseY ? -1 : -2;
			}
			if (key != 0)
				Emulator.press(c, key);
			else
				Emulator.frames(c, 1);
		}
		assertTrue(GameScreens.energy > 0);
		assertTrue(Emulator.reach(c, 11, 100));
	}

	@Test
	public void roadIsLostStandingInTheWalkersRow() throws Exception {
		GameCanvas c = Emulator.playLevel(1);
		// The loss can come from energy or from the time bonus running out, so both are checked at
		// the end.
		assertTrue(GameScreens.timeBonus > 0);
		assertTrue(Emulator.reach(c, 12, 900));
		assertTrue(GameScreens.energy == 0 || GameScreens.timeBonus == 0);
	}

	@Test
	public void spawnsWaitAndLoop() throws Exception {
		// Three times: a walker (entry 2) on row 1 mirrored, wait 2; then a pickup (entry 3) on
		// row 2 with wait 0, a pickup by opcode 10 on row 0, and stop.
		GameScreens s = emptyRoad(new byte[] {17, 3, 2, 2, 81, 18, 2, 0, 26, 10, 0, 24, 0, 1});
		int[] counts = new int[8];
		for (int i = 0; i < 8; i++) {
			s.runCommands();
			counts[i] = GameScreens.actorCount;
		}
		// Each walker adds one actor and its wait of 2 holds the count for the next call; the last
		// pair of calls adds two at once because the row-2 pickup waits 0.
		assertEquals("[2, 2, 3, 3, 4, 4, 6, 6]", java.util.Arrays.toString(counts));
		// Slots 1 to 3 hold the three walkers, slot 4 the entry-3 pickup and slot 5 the opcode-10
		// pickup.
		ScriptedActor walker = GameScreens.actors[1], pickup = GameScreens.actors[4], top = GameScreens.actors[5];
		assertEquals(2, walker.kind);
		assertEquals(GameScreens.rowBaseY + GameScreens.rowHeight, walker.posY);
		assertEquals(8192, walker.facing);
		assertTrue(walker.speedX < 0);
		assertEquals(3, pickup.kind);
		assertEquals(GameScreens.rowBaseY + 2 * GameScreens.rowHeight, pickup.posY);
		assertEquals(0, pickup.facing);
		assertEquals(GameScreens.rowBaseY, top.posY);
		assertEquals(2, GameScreens.commandState);
	}

	@Test
	public void opcodeEightSetsTheStateAndTwelveCompletesTheLevel() throws Exception {
		GameScreens s = emptyRoad(new byte[] {8, 5, 0, 1, 12, 1});
		// A nonzero timer shows that opcode 12 clears it when it completes the level.
		GameScreens.timer = 7;
		s.runCommands();
		assertEquals(5, GameScreens.state);
		s.runCommands();					// opcode 0's wait of 1 still runs
		assertEquals(5, GameScreens.state);
		s.runCommands();
		assertEquals(2, GameScreens.state);
		assertEquals(0, GameScreens.timer);
	}

	@Test
	public void aHitPausesTheCommandsAndPopsThePushedState() throws Exception {
		GameScreens s = emptyRoad(new byte[] {20, 3, 2, 0, 26, 1});
		// A waitTimer of 1 keeps the pushed state 3 from moving on in the first call.
		GameScreens.waitTimer = 1;
		s.runCommands();					// pushed: state 3 waits on waitTimer
		assertEquals(3, GameScreens.commandState);
		assertEquals(1, GameScreens.savedCommandState);

		ScriptedActor p = GameScreens.actors[0];
		int energy = GameScreens.energy;
		// A hit on the player costs one energy on its next update and moves the commands to state
		// 2, where no spawns happen for threshold updates even with waitTimer at 0.
		assertTrue(p.requestState(1));
		p.update();
		assertEquals(2, GameScreens.commandState);
		assertEquals(energy - 1, GameScreens.energy);
		GameScreens.waitTimer = 0;
		for (int i = 0; i < p.threshold; i++) {
			p.update();
			s.runCommands();
			assertEquals(2, GameScreens.commandState);
			assertEquals(1, GameScreens.actorCount);
		}
		p.update();							// the pause ends: the hit pops state 3
		assertEquals(3, GameScreens.commandState);
		assertEquals(0, p.state);
		s.runCommands();
		assertEquals(2, GameScreens.actorCount);
	}

	@Test
	public void collisionNeedsHorizontalAndVerticalOverlap() {
		ScriptedActor a = new ScriptedActor(), b = new ScriptedActor();
		GameScreens.actors = new ScriptedActor[] {a, b};
		a.hitWidth = 12;
		b.hitWidth = 18;
		a.posX = b.posX = 100;
		a.posY = b.posY = 110;
		// In these cases the result is a.posX - b.posX on overlap, 1 when that difference is 0,
		// and 0 without overlap.
		assertEquals(1, a.checkCollision(1));
		b.posX = 114;						// |dx| 14 < (12 + 18) / 2
		assertEquals(-14, a.checkCollision(1));
		b.posX = 115;
		assertEquals(0, a.checkCollision(1));
		b.posX = 100;
		b.posY = 111;						// a row below, heights 0
		assertEquals(0, a.checkCollision(1));
		// A height of 22 reaches the pixel below, so the same pair overlaps again.
		a.hitHeight = 22;
		assertEquals(1, a.checkCollision(1));
	}

	@Test
	public void damageBlinksAndKillsOnlyAtZeroHealth() {
		ScriptedActor a = new ScriptedActor();
		a.health = 2;
		a.targetValue = 6;
		// While health stays above zero it returns true and starts a blink of targetValue ticks;
		// reaching zero sets state 4 and returns false.
		assertTrue(a.takeDamage(1));
		assertEquals(6, a.effectTimer);
		assertEquals(0, a.state);
		a.effectTimer = 0;
		assertFalse(a.takeDamage(3));
		assertEquals(4, a.state);
		assertEquals(0, a.health);
		assertEquals(6, a.effectTimer);
		a.effectTimer = 0;
		assertTrue(a.takeDamage(1));		// already at 0: unchanged
		assertEquals(0, a.effectTimer);
	}

	@Test
	public void ambushWalkerBurstsWhenItDies() throws Exception {
		Emulator.playLevel(9);
		GameScreens.actorCount = 1;
		ScriptedActor w = GameScreens.actors[GameScreens.spawnActor(2, 0, GameScreens.rowBaseY, 8192, 0)];
		assertTrue(w.requestState(1));		// as a spark's hit does
		int ticks = 0;
		// The walker dies for exactly targetValue updates before returning nonzero, and only then
		// is the kind-17 burst added.
		while (w.update() == 0 && ticks++ < 20)
			assertEquals(2, GameScreens.actorCount);
		assertEquals(w.targetValue, ticks);
		assertEquals(3, GameScreens.actorCount);
		ScriptedActor burst = GameScreens.actors[2];
		assertEquals(17, burst.kind);
		assertEquals(w.posX, burst.posX);
		assertEquals(w.posY + 8 + w.getOffsetY(), burst.posY);
		int last = -1;
		for (ticks = 0; burst.update() == 0 && ticks < 20; ticks++)
			last = burst.animFrame;
		assertTrue(ticks < 20);
		assertEquals(2, last);				// its last frame before the 127 end marker
	}
}
