package BrateNo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point. Shows the game canvas.
 */
public class MIDP_Main extends MIDlet {
	/**
	 * The platform calls startApp again after every resume from pause, so each resume builds a
	 * fresh canvas.
	 */
	protected void startApp() {
		GameCanvas gameCanvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}
}
