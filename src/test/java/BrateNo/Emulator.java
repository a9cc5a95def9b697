package BrateNo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's headless device in this JVM, started once with BrateNo.MIDP_Main on the system
 * class loader, so that the tests see the game's own classes. A test plays a GameCanvas of its own
 * frame by frame: it is never shown, so its thread paints nothing, and each frame() is one paint.
 */
final class Emulator {
	static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
	static MIDlet midlet;
	static Graphics g;

	static synchronized MIDlet start() {
		// Exit hands the emulator to its launcher: the next game starts the MIDlet again.
		if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
			EmulatorContext context = new EmulatorContext() {
				final InputMethod input = new J2SEInputMethod();
				final DeviceDisplay display = new J2SEDeviceDisplay(this);
				final FontManager fonts = new J2SEFontManager();
				public DisplayComponent getDisplayComponent() { return screen; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return display; }
				public FontManager getDeviceFontManager() { return fonts; }
				public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
				public boolean platformRequest(String url) { return false; }
			};
			Common emulator = new Common(context);
			emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader", "BrateNo.MIDP_Main")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			emulator.initMIDlet(true);
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	/** A fresh game on an empty save record, with the MIDlet's own canvas taken off the screen. */
	static GameCanvas newGame() throws Exception {
		Display.getDisplay(start()).setCurrent(new Canvas() {
			protected void paint(Graphics g) { }
		});
		Thread.sleep(300);
		try {
			RecordStore.deleteRecordStore(PackFile.folder);
		} catch (Exception none) { }
		// What a fresh start of the game finds, whatever screen the last test left.
		GameScreens.loaded = false;
		GameScreens.dialogEnabled = true;
		GameScreens.dialogOpen = 0;
		GameCanvas canvas = new GameCanvas(midlet);
		g = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
		return canvas;
	}

	static void frames(GameCanvas canvas, int n) {
		for (int i = 0; i < n; i++)
			canvas.paint(g);
	}

	/** A key pressed for one frame. */
	static void press(GameCanvas canvas, int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.paint(g);
		canvas.keyReleased(keyCode);
	}

	/** A key held down for n frames. */
	static void hold(GameCanvas canvas, int keyCode, int n) {
		canvas.keyPressed(keyCode);
		frames(canvas, n);
		canvas.keyReleased(keyCode);
	}

	static int state(GameCanvas canvas) throws Exception {
		Field f = GameCanvas.class.getDeclaredField("currentState");
		f.setAccessible(true);
		return f.getInt(canvas);
	}

	/** Plays frames until the screen is the given one, at most n frames. */
	static boolean reach(GameCanvas canvas, int screen, int n) throws Exception {
		for (int i = 0; i < n && state(canvas) != screen; i++)
			canvas.paint(g);
		return state(canvas) == screen;
	}

	/** From the intro through new game and the level select to level n in play. */
	static GameCanvas playLevel(int n) throws Exception {
		GameCanvas canvas = newGame();
		frames(canvas, 2);
		press(canvas, -7);				// intro steps
		press(canvas, -7);
		press(canvas, -7);
		reach(canvas, GameCanvas.STATE_MENU, 10);
		press(canvas, -7);				// New game
		reach(canvas, 17, 40);
		for (int i = 0; i < n; i++) {
			press(canvas, -4);
			frames(canvas, 6);			// the camera eases to the next card
		}
		press(canvas, -7);				// 18, the preview
		reach(canvas, 18, 5);
		press(canvas, -7);
		reach(canvas, GameCanvas.STATE_LEVEL_STORY, 5);
		press(canvas, -7);
		reach(canvas, GameCanvas.STATE_LEVEL_HELP, 5);
		press(canvas, -7);
		reach(canvas, GameCanvas.STATE_LEVEL, 40);
		return canvas;
	}
}
