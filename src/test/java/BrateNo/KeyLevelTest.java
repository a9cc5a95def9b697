package BrateNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Key levels (type 0): level 0 "Doorbells" and level 8 "Low Doors". */
public class KeyLevelTest {
	static final int[] KEYS = {-3, -7, -4};		// left, fire, right: the doors' actions 2, 8, 5


	/** Plays frames until a step with targets opens; returns the lane of a guest, or -1. */
	static int nextStep(GameCanvas c) throws Exception {
		for (int i = 0; i < 200 && Emulator.state(c) == GameCanvas.STATE_LEVEL; i++) {
			if (GameScreens.state == 1 && GameScreens.stepPending) {
				int lane = -1, kinds = 0;
				for (int a = 0; a < GameScreens.actorCount; a++)
					if (GameScreens.actors[a].kind == 0) {
						kinds |= 1 << GameScreens.actors[a].lane;
						if (GameScreens.actors[a].targetValue >= 0)
							lane = GameScreens.actors[a].lane;
					}
				if (kinds != 0)
					return lane;
			}
			Emulator.frames(c, 1);
		}
		return -2;
	}

	/** A door with nobody at it. */
	static int emptyLane() {
		for (int lane = 0; ; lane++) {
			boolean taken = false;
			for (int a = 0; a < GameScreens.actorCount; a++)
				taken |= GameScreens.actors[a].kind == 0 && GameScreens.actors[a].lane == lane;
			if (!taken)
				return lane;
		}
	}

	@Test
	public void doorbellsWonByOpeningTheRightDoors() throws Exception {
		GameCanvas c = Emulator.playLevel(0);
		int lane;
		while ((lane = nextStep(c)) >= 0)
			Emulator.press(c, KEYS[lane]);
		assertTrue(Emulator.reach(c, GameCanvas.STATE_RESULTS, 40));
		assertEquals(15, GameScreens.energy);
		assertTrue(GameScreens.score >= 19 * 10);
	}

	@Test
	public void doorbellsLostByOpeningEmptyDoors() throws Exception {
		GameCanvas c = Emulator.playLevel(0);
		for (int misses = 0; misses < 15; misses++) {
			assertTrue(nextStep(c) >= 0);
			Emulator.press(c, KEYS[emptyLane()]);
		}
		assertEquals(0, GameScreens.energy);
		assertTrue(Emulator.reach(c, GameCanvas.STATE_GAME_OVER, 40));
	}

	@Test
	public void quickPressScoresTheBonusLatePressOnlyTheGuest() throws Exception {
		GameCanvas c = Emulator.playLevel(0);
		int lane = nextStep(c);						// the step opened a tick ago
		Emulator.frames(c, GameScreens.hitLimit - 2);
		Emulator.press(c, KEYS[lane]);				// tick hitLimit - 1: friend 10 + bonus 5
		assertEquals(15, GameScreens.score);
		lane = nextStep(c);
		Emulator.frames(c, GameScreens.hitLimit - 1);
		Emulator.press(c, KEYS[lane]);				// tick hitLimit: the friend only
		assertEquals(25, GameScreens.score);
	}

	@Test
	public void otherActionsWaitAnEmptyDoorCostsEnergyAndOnePressCounts() throws Exception {
		GameCanvas c = Emulator.playLevel(0);
		int lane = nextStep(c);
		Emulator.press(c, -1);						// up: no door's action
		assertTrue(GameScreens.stepPending);
		assertEquals(15, GameScreens.energy);
		Emulator.press(c, KEYS[emptyLane()]);
		assertEquals(14, GameScreens.energy);
		assertFalse(GameScreens.stepPending);
		Emulator.press(c, KEYS[lane]);				// the step has had its press
		assertEquals(0, GameScreens.score);
		assertEquals(14, GameScreens.energy);
	}

	@Test
	public void anEmptyDoorCostsEnergyWhileAnEarlierPressesEffectStands() throws Exception {
		GameCanvas c = Emulator.playLevel(0);
		Emulator.press(c, KEYS[0]);					// before the first ring: no step is open
		assertEquals(15, GameScreens.energy);
		assertEquals(0, nextStep(c));				// the second step: a friend at the left door
		Emulator.frames(c, 15);
		Emulator.press(c, KEYS[0]);					// its last open tick: let in, no bonus
		assertEquals(10, GameScreens.score);
		assertEquals(1, nextStep(c));				// the postman at the main door
		assertEquals(3, GameScreens.actorCount);	// the window, the postman and the effect
		Emulator.press(c, KEYS[0]);
		assertEquals(14, GameScreens.energy);
		assertEquals(10, GameScreens.score);
	}

	/** The press hint rises at the bottom, under the first key. */
	@Test
	public void lowDoorsHintRisesUnderTheFirstKey() throws Exception {
		GameCanvas c = Emulator.playLevel(8);
		Emulator.frames(c, 4);
		Image shot = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		c.paint(shot.getGraphics());
		int[] pixel = new int[1];
		shot.getRGB(pixel, 0, 1, GameScreens.keyPoints[0] + 8 - GameScreens.cameraX, GameCanvas.screenHeight - 8, 1, 1);
		assertEquals(0xffffff, pixel[0] & 0xffffff);
	}

	@Test
	public void lowDoorsGuestsStand16PixelsBelowTheirKey() throws Exception {
		GameCanvas c = Emulator.playLevel(8);
		assertTrue(nextStep(c) >= 0);
		for (int a = 0; a < GameScreens.actorCount; a++)
			if (GameScreens.actors[a].kind == 0)
				assertEquals(GameScreens.keyPoints[GameScreens.actors[a].lane * 3 + 1] + 16, GameScreens.actors[a].posY);
	}
}
