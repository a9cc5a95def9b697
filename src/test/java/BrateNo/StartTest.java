package BrateNo;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
	/**
	 * MicroEmulator starts the MIDlet, which shows a GameCanvas that paints the intro frame by frame;
	 * a resume after a pause shows that same canvas again.
	 */
	@Test
	public void midletShowsTheIntro() throws Exception {
		Emulator.start().notifyDestroyed();			// a fresh start, whatever the tests before left
		MIDP_Main midlet = (MIDP_Main) Emulator.start();
		Thread.sleep(500);
		Object shown = Display.getDisplay(midlet).getCurrent();
		assertTrue(shown instanceof GameCanvas);
		int tick = GameScreens.screenTick;
		Thread.sleep(1000);
		assertTrue(GameScreens.screenTick > tick);
		midlet.pauseApp();
		midlet.startApp();
		Thread.sleep(500);
		assertSame(shown, Display.getDisplay(midlet).getCurrent());
	}
}
