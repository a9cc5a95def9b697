package BrateNo;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
	/** MicroEmulator starts the MIDlet, which shows a GameCanvas that paints the intro frame by frame. */
	@Test
	public void midletShowsTheIntro() throws Exception {
		MIDP_Main midlet = (MIDP_Main) Emulator.start();
		midlet.startApp();
		Thread.sleep(500);
		assertTrue(Display.getDisplay(midlet).getCurrent() instanceof GameCanvas);
		int tick = GameScreens.introTick;
		Thread.sleep(1000);
		assertTrue(GameScreens.introTick > tick);
	}
}
