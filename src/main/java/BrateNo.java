/*
 * Builds one GameScreen when constructed and keeps it in a static field. Each startApp makes it
 * the current display, and pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BrateNo extends MIDlet {

	static GameScreen gameScreen;
    
    
    public BrateNo() {   
		gameScreen = new GameScreen(this);
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
    }

    protected void startApp() {   
    	Display.getDisplay(this).setCurrent(gameScreen);
    }
}
