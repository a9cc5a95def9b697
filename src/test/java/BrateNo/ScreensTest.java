/*
 * Drives the menus, level select, text pages, pause and result screens through Emulator with key
 * codes, reading the game's static state and, by reflection, GameCanvas's private fields and
 * methods. Each test begins with a fresh game from Emulator.newGame, most through toMenu, which
 * fires past the three intro pictures. The key codes used are -1 up, -2 down, -3 left, -4 right,
 * -6 left soft, -7 fire, 42 star and 35 hash; screens 17 and 18 are the level select and its
 * preview.
 */
package BrateNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens outside play, driven with key codes as a player drives them. */
public class ScreensTest {
	static GameCanvas toMenu() throws Exception {
		GameCanvas c = Emulator.newGame();
		Emulator.frames(c, 2);
		assertEquals(GameCanvas.STATE_INTRO, Emulator.state(c));
		for (int i = 0; i < 3; i++)
			Emulator.press(c, -7);		// fire skips each intro picture
		assertTrue(Emulator.reach(c, GameCanvas.STATE_MENU, 3));
		return c;
	}

	/**
	 * Reads a private field declared by the object's own class; getDeclaredField does not search
	 * superclasses.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * menuState[1] is the number of rows shown and menuState[3 + i] the label index of row i, so
	 * the result lists the visible labels in order; menuState[2] is the selected row.
	 */
	static String[] menuRows() {
		String[] rows = new String[Menu.menuState[1]];
		for (int i = 0; i < rows.length; i++)
			rows[i] = Menu.menuLabels[Menu.menuState[3 + i]];
		return rows;
	}

	@Test
	public void introPlaysThroughWithoutKeys() throws Exception {
		GameCanvas c = Emulator.newGame();
		// 125 frames cover the whole intro with no key pressed.
		assertTrue(Emulator.reach(c, GameCanvas.STATE_MENU, 125));
	}

	@Test
	public void menuMovesOpensTheSubmenuAndGoesBack() throws Exception {
		GameCanvas c = toMenu();
		assertEquals("[New game, Information, Exit]", java.util.Arrays.toString(menuRows()));
		Emulator.press(c, -1);			// up at the top stays
		assertEquals(0, Menu.menuState[2]);
		Emulator.press(c, -2);
		Emulator.press(c, -7);			// Information
		assertEquals("[Best totals, How to play, About, Back]", java.util.Arrays.toString(menuRows()));
		Emulator.press(c, -2);
		Emulator.press(c, -2);
		Emulator.press(c, -2);
		Emulator.press(c, -2);			// down at the bottom stays on Back
		assertEquals(3, Menu.menuState[2]);
		// Back returns to the root menu with its own row, Information, still selected rather than
		// the top one.
		Emulator.press(c, -7);			// Back: the root, Information selected
		assertEquals(3, Menu.menuState[1]);
		assertEquals(1, Menu.menuState[2]);
		Emulator.press(c, -7);
		Emulator.press(c, -2);
		Emulator.press(c, -6);			// left soft goes back too
		assertEquals("[New game, Information, Exit]", java.util.Arrays.toString(menuRows()));
		assertEquals(1, Menu.menuState[2]);

		Menu.setMenuByte(0, 6, 2);		// New game hidden before Information
		Emulator.press(c, -7);
		// The root menu is rebuilt on return, so with New game hidden the rows shift up and the
		// selection lands on row 0.
		Emulator.press(c, -6);			// back: Information is the first row now
		assertEquals("[Information, Exit]", java.util.Arrays.toString(menuRows()));
		assertEquals(0, Menu.menuState[2]);
	}

	@Test
	public void newGameFillsEnergyClearsBestsAndShowsContinueAfterARestart() throws Exception {
		GameCanvas c = toMenu();
		GameScreens.setHighScore(4, 900);
		// A pending total at offset 12 and a level best are planted to see what New game does with
		// each.
		GameCanvas.writePacked(12, 4, 900);
		Emulator.press(c, -7);			// New game
		assertTrue(Emulator.reach(c, 17, 40));
		assertEquals(15, GameScreens.energy);
		assertEquals(0, GameScreens.getHighScore(4));
		assertEquals(900, GameCanvas.readPacked(0, 4));	// the pending total was ranked first
		// Offset 161 set to 1 marks a game under way, which brings Continue into the menu, and
		// offset 160 holds the energy Continue restores.
		assertEquals(1, GameCanvas.readPacked(161, 1));
		assertEquals(15, GameCanvas.readPacked(160, 1));

		GameCanvas.saveData = new byte[300];	// a restart reads the record back
		GameCanvas.loadSaveData();
		assertEquals(1, GameCanvas.readPacked(161, 1));
		Emulator.press(c, -6);			// left soft: back to the menu, energy dropped
		assertTrue(Emulator.reach(c, GameCanvas.STATE_MENU, 3));
		assertEquals(0, GameScreens.energy);
		assertEquals("[New game, Information, Continue, Exit]", java.util.Arrays.toString(menuRows()));
		Emulator.press(c, -2);
		Emulator.press(c, -2);
		Emulator.press(c, -7);			// Continue restores the saved energy
		assertTrue(Emulator.reach(c, 17, 40));
		assertEquals(15, GameScreens.energy);
	}

	@Test
	public void levelSelectChoosesWithLeftAndRightAndShowsThatLevelsCard() throws Exception {
		GameCanvas c = toMenu();
		Emulator.press(c, -7);
		assertTrue(Emulator.reach(c, 17, 40));
		Emulator.frames(c, 2);
		ScriptedActor card = GameScreens.actors[GameScreens.followActor];
		assertEquals(15, card.kind);
		// The followed actor is the current level's card; its counter is the level it shows.
		assertEquals(0, card.counter);
		assertEquals(1, card.state);		// its preview is loaded and drawn
		Emulator.press(c, -3);			// left at level 0 stays
		assertEquals(0, GameScreens.level);
		Emulator.press(c, -4);
		Emulator.frames(c, 8);
		assertEquals(1, GameScreens.level);
		card = GameScreens.actors[GameScreens.followActor];
		assertEquals(1, card.counter);
		// After 8 frames the camera has eased onto the card, sitting cameraOffsetX to its left.
		assertEquals(card.posX - GameScreens.cameraOffsetX, GameScreens.cameraX);
		Emulator.hold(c, -4, 40);			// held, it runs to level 9 and stops there
		assertEquals(9, GameScreens.level);
		Emulator.press(c, -7);
		assertTrue(Emulator.reach(c, 18, 3));
	}

	@Test
	public void bestTotalsPageFillsItsThreeFields() throws Exception {
		GameCanvas c = toMenu();
		GameCanvas.writePacked(0, 4, 1234);
		GameCanvas.writePacked(4, 4, 56);
		Emulator.press(c, -2);
		Emulator.press(c, -7);			// Information
		Emulator.press(c, -7);			// Best totals
		assertTrue(Emulator.reach(c, GameCanvas.STATE_BEST_TOTALS, 3));
		// The page's visibleLines hold the laid-out text; each best total is right-aligned in a
		// dot-padded field after its rank.
		String[] lines = (String[]) field(field(c, "page"), "visibleLines");
		assertEquals("1st......1234", lines[2]);
		assertEquals("2nd........56", lines[3]);
		assertEquals("3rd.........0", lines[4]);
		Emulator.press(c, -7);
		assertTrue(Emulator.reach(c, GameCanvas.STATE_MENU, 3));
	}

	@Test
	public void textPagesScrollToTheirEndAndFireGoesBack() throws Exception {
		GameCanvas c = toMenu();
		Emulator.press(c, -2);
		Emulator.press(c, -7);
		Emulator.press(c, -2);
		Emulator.press(c, -7);			// How to play
		assertTrue(Emulator.reach(c, 7, 3));
		Object page = field(c, "page");
		Emulator.hold(c, -2, 40);
		int lines = (Integer) field(page, "lineCount");
		int shown = (Integer) field(page, "pageLines");
		// scrollY runs negative, 10 per line, so at the end it is -(lineCount - pageLines) * 10.
		assertEquals(lines - shown, -(Integer) field(page, "scrollY") / 10);
		Emulator.hold(c, -1, 40);
		assertEquals(0, field(page, "scrollY"));
		Emulator.press(c, -7);
		assertTrue(Emulator.reach(c, GameCanvas.STATE_MENU, 3));
		Emulator.press(c, -2);
		Emulator.press(c, -7);
		Emulator.press(c, -2);
		Emulator.press(c, -2);
		Emulator.press(c, -7);			// About
		assertTrue(Emulator.reach(c, GameCanvas.STATE_ABOUT, 3));
		Emulator.press(c, -6);
		assertTrue(Emulator.reach(c, GameCanvas.STATE_MENU, 3));
	}

	@Test
	public void pauseAndTheSubMenuHoldTheLevelUntilResumedOrQuit() throws Exception {
		GameCanvas c = Emulator.playLevel(0);
		Emulator.press(c, 42);			// * pauses
		// animTick moves only while the level runs, so an unchanged value shows the level is held.
		int tick = GameScreens.animTick;
		Emulator.frames(c, 5);
		assertEquals(tick, GameScreens.animTick);
		Emulator.press(c, 35);			// # plays on
		Emulator.frames(c, 2);
		assertTrue(GameScreens.animTick > tick);

		Emulator.press(c, -6);			// left soft opens the sub menu
		tick = GameScreens.animTick;
		Emulator.frames(c, 5);
		assertEquals(tick, GameScreens.animTick);
		Emulator.press(c, -6);			// and left soft plays on
		Emulator.frames(c, 2);
		assertTrue(GameScreens.animTick > tick);
		Emulator.press(c, -6);
		Emulator.press(c, -7);			// fire quits to the level select
		assertTrue(Emulator.reach(c, 17, 40));
		assertEquals(15, GameScreens.energy);
	}

	/** Leaves the current screen for the given one, as a screen's result does. */
	static void enter(GameCanvas c, int screen) throws Exception {
		// setPendingState and leaveState are private, so they are called by reflection; one frame
		// then lets the canvas enter the new screen.
		java.lang.reflect.Method pending = GameCanvas.class.getDeclaredMethod("setPendingState", int.class);
		java.lang.reflect.Method leave = GameCanvas.class.getDeclaredMethod("leaveState");
		pending.setAccessible(true);
		leave.setAccessible(true);
		pending.invoke(c, screen);
		leave.invoke(c);
		Emulator.frames(c, 1);
	}

	@Test
	public void resultsSaveTheLevelsBestAndGameOverRanksTheTotal() throws Exception {
		GameCanvas c = toMenu();
		GameCanvas.writePacked(0, 4, 700);
		GameScreens.setHighScore(5, 400);
		GameScreens.setHighScore(6, 100);
		GameScreens.level = 6;
		GameScreens.score = 250;
		// Raising level 6's best from 100 to 250 makes the pending total 650, the sum of the bests
		// with level 5's 400.
		enter(c, GameCanvas.STATE_RESULTS);
		Emulator.frames(c, 5);
		assertEquals(GameCanvas.STATE_RESULTS, Emulator.state(c));
		Emulator.press(c, -7);
		assertTrue(Emulator.reach(c, 17, 40));
		assertEquals(250, GameScreens.getHighScore(6));
		assertEquals(650, GameCanvas.readPacked(12, 4));

		GameScreens.level = 5;
		GameScreens.score = 300;			// below the level's best: kept
		enter(c, GameCanvas.STATE_RESULTS);
		Emulator.press(c, -7);
		assertTrue(Emulator.reach(c, 17, 40));
		assertEquals(400, GameScreens.getHighScore(5));

		// Game over clears the Continue flag, then ranks 650 under the 700 already first and
		// empties offset 12.
		enter(c, GameCanvas.STATE_GAME_OVER);	// game over: after 40 frames to the menu
		assertTrue(Emulator.reach(c, GameCanvas.STATE_GAME_OVER, 3));
		assertEquals(0, GameCanvas.readPacked(161, 1));	// Continue is gone
		assertTrue(Emulator.reach(c, GameCanvas.STATE_MENU, 45));
		assertEquals(700, GameCanvas.readPacked(0, 4));
		assertEquals(650, GameCanvas.readPacked(4, 4));
		assertEquals(0, GameCanvas.readPacked(12, 4));
		GameCanvas.saveData = new byte[300];
		// Reloading from the record store shows these changes were written there, not only to the
		// array.
		GameCanvas.loadSaveData();		// all of it is in the record
		assertEquals(650, GameCanvas.readPacked(4, 4));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		GameCanvas c = toMenu();
		Emulator.press(c, -2);
		Emulator.press(c, -2);
		Emulator.press(c, -7);			// Exit
		Emulator.frames(c, 2);
		// Exit ends the running MIDlet, so Emulator.start launches a new one for the next test.
		assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
		assertFalse(Emulator.reach(c, GameCanvas.STATE_EXIT, 2));	// it never enters a screen
	}
}
