package BrateNo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point. Shows the game canvas.
 */
public class MIDP_Main extends MIDlet {
	private GameCanvas gameCanvas;

	/**
	 * The platform calls startApp again after every resume from pause, so the canvas is built once
	 * and each resume shows it again.
	 */
	protected void startApp() {
		if (gameCanvas == null)
			gameCanvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}
}
