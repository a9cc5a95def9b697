package BrateNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Level type 3, the tile level: level 3 "Maze" played with key codes, and the rules of its tiles. */
public class TileLevelTest {
	/** Presses each key (U D L R arrows, F fire) and lets the step or the hit play out. */
	static void keys(GameCanvas c, String keys) {
		for (char k : keys.toCharArray()) {
			Emulator.press(c, k == 'F' ? -7 : -1 - "UDLR".indexOf(k));
			Emulator.frames(c, k == 'F' ? 10 : 4);
		}
	}


	static ScriptedActor player() {
		return GameScreens.actors[0];
	}

	static int tile(int column, int row) {
		return GameScreens.layers[0].getTile(column, row);
	}

	@Test
	public void mazeIsWonByWalkingToTheExit() throws Exception {
		GameCanvas c = Emulator.playLevel(3);
		// Through the crate at 6, 3 (two hits), over the boost at 10, 1, down to the exit at 14, 14.
		keys(c, "RRRRDDFFRRUURRRRDDRRRDDLDDDDDDLLUULLDDDDRRDRRR");
		assertEquals(2, GameScreens.state);
		assertTrue(Emulator.reach(c, GameCanvas.STATE_RESULTS, 200));
	}

	@Test
	public void mazeIsLostWhenTheTimeRunsOut() throws Exception {
		GameCanvas c = Emulator.playLevel(3);
		assertFalse(Emulator.reach(c, GameCanvas.STATE_GAME_OVER, 700));
		assertTrue(Emulator.reach(c, GameCanvas.STATE_GAME_OVER, 60));
		assertEquals(15, GameScreens.energy);
	}

	@Test
	public void tileFlagsUnderThePlayerActWhenItStops() throws Exception {
		GameCanvas c = Emulator.playLevel(3);		// the player stands at 1, 1 on row 1 of floor
		GameScreens.layers[0].setTile(2, 1, 3);		// gold (64): pays 50 and turns into floor
		keys(c, "R");
		assertEquals(50, GameScreens.score);
		assertEquals(1, tile(2, 1));
		GameScreens.layers[0].setTile(3, 1, 4);		// silver (32): pays 20
		keys(c, "R");
		assertEquals(70, GameScreens.score);
		assertEquals(1, tile(3, 1));
		GameScreens.layers[0].setTile(4, 1, 5);		// boost (16): the next step is twice as fast
		keys(c, "R");
		assertEquals(1, tile(4, 1));
		GameScreens.layers[0].setTile(5, 1, 6);		// spikes (8): one energy point, then a blink
		Emulator.press(c, -4);
		assertEquals(8, player().speedX);
		Emulator.frames(c, 10);
		assertEquals(14, GameScreens.energy);
		assertTrue(player().effectTimer > 0);
		GameScreens.layers[0].setTile(4, 1, 6);		// spikes again, ignored while blinking
		keys(c, "L");
		assertEquals(14, GameScreens.energy);
		assertEquals(0, player().state);
		GameScreens.layers[0].setTile(3, 1, 8);		// the exit (2) ends the level, won
		keys(c, "L");
		assertEquals(2, GameScreens.state);
	}

	@Test
	public void crateTakesAHitPerFirePressAndClearsItsTileWhenItBreaks() throws Exception {
		GameCanvas c = Emulator.playLevel(3);
		GameScreens.spawnActor(1, 40, 24, 0, 0);		// a crate at 2, 1, next to the player
		ScriptedActor crate = GameScreens.actors[3];
		assertEquals(9, tile(2, 1));				// its own tile, solid
		keys(c, "R");
		assertEquals(24, player().posX);
		keys(c, "F");
		assertEquals(1, crate.health);
		assertEquals(4, GameScreens.actorCount);
		keys(c, "F");
		assertEquals(3, GameScreens.actorCount);
		assertEquals(1, tile(2, 1));
		assertEquals(30, GameScreens.score);
		keys(c, "R");
		assertEquals(40, player().posX);
	}

	@Test
	public void tileMapDrawsIndirectCellsThroughTileIndexAndLeavesEmptyCells() throws Exception {
		Emulator.start();
		Image[] tiles = new Image[2];
		for (int i = 0; i < 2; i++) {
			tiles[i] = Image.createImage(16, 16);
			Graphics g = tiles[i].getGraphics();
			g.setColor(i == 0 ? 0xff0000 : 0x00ff00);
			g.fillRect(0, 0, 16, 16);
		}
		TileMap map = new TileMap();
		map.setTileset(tiles, 16, 16);
		map.setSize(3, 1);
		map.tileIndex = new short[] {1, 2};
		map.setTile(0, 0, -2);						// indirect: tileIndex[1], tile 2
		map.setTile(1, 0, 0);						// empty
		map.setTile(2, 0, 1);						// tile 1
		Image out = Image.createImage(48, 16);
		Graphics g = out.getGraphics();
		g.setColor(0x0000ff);
		g.fillRect(0, 0, 48, 16);
		map.draw(g, 0, 0);
		int[] px = new int[3];
		for (int i = 0; i < 3; i++)
			out.getRGB(px, i, 48, 8 + 16 * i, 8, 1, 1);
		assertEquals(0x00ff00, px[0] & 0xffffff);
		assertEquals(0x0000ff, px[1] & 0xffffff);
		assertEquals(0xff0000, px[2] & 0xffffff);
	}
}
