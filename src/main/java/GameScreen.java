/*
 * Runs a MIDlet's screen loop on a canvas: a thread repaints at a fixed pace, and each paint loads
 * any pending screen, draws the current one, handles its keys and picks the next screen. A screen
 * change is two-phase: the screen chosen in one paint is released at the end of that paint, and
 * the new one is loaded at the start of the next paint. Key presses set both a one-shot action and
 * a held action, which screens read in different ways. A 300-byte record is bit-packed through the
 * field helpers, loaded once at start and saved on every screen change. Bottom-corner messages are
 * queued and shown after a countdown of frames.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends FullCanvas implements Runnable, CommandListener {

    /**
     * Static so that loadScreen can end the application from screen 16.
     */
    static MIDlet midlet;

    /**
     * Id of the screen now drawn; it changes only once loadScreen has loaded a pending screen.
     */
    private int screenState;
    /**
     * Id of the screen to load next, or -1 when no change is pending.
     */
    private int pendingScreen;
    /**
     * Target length of one frame in milliseconds; run sleeps for whatever part of it painting did
     * not use.
     */
    static int frameDelay;
    public static boolean soundOn;
    public static boolean exitRequested;
    private static int frameCount;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Held action: it stays set until the key is released, so it repeats on every frame the key
     * stays down.
     */
    public static int pressedAction;
    /**
     * One-shot action: paint clears it once a frame has seen it, so each press is handled once.
     */
    public static int keyAction;
    /**
     * False until the pending screen's loader succeeds; while it is false, paint skips drawing and
     * the load is retried on the next frame.
     */
    private boolean screenLoaded;
    static GameState gameState;
    static GameScreen instance;
    private TextView panel;
    private TextView overlay;
    private static boolean overlayShown;
    private MenuScreen infoScreen;
    /**
     * Bit-packed save data, read and written through readField and writeField.
     */
    static byte[] recordData;
    static String rightMessage = "";
    static String leftMessage = "";
    /**
     * Frames left before the queued messages are shown; it rests at -1 once they have been shown.
     */
    int messageTimer;
    protected static Sound sound;

    Thread gameThread;
    String pendingLeftMessage = "";
    String pendingRightMessage = "";

    public GameScreen(MIDlet midlet) {
        GameScreen.instance = this;
        GameScreen.midlet = midlet;
        this.initialize();
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Routes the command's type through the key mapping, so commands reach screens the same way
     * key presses do.
     */
    public void commandAction(Command command, Displayable displayable) {
        this.keyPressed(command.getCommandType());
    }

    public void run() {
        Thread thread = Thread.currentThread();

        // The loop runs only while this thread is still the one stored in gameThread, so changing
        // that field ends it.
        while (thread == this.gameThread) {
            long start = System.currentTimeMillis();
            this.renderFrame();
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed < GameScreen.frameDelay) {
                try {
                    Thread.sleep(GameScreen.frameDelay - elapsed);
                } catch (Exception e) {
                }
            }
        }

    }

    public void renderFrame() {
        ++GameScreen.frameCount;
        this.repaint();
        // Forces paint to finish before the frame is timed, so elapsed includes the drawing.
        this.serviceRepaints();
    }

    public void paint(Graphics graphics) {
        // Messages are updated before loading, so a setMessages call with delay 1 made in
        // loadScreen is shown in the same frame.
        this.updateMessage();
        this.loadScreen();
        int previousKey = GameScreen.keyAction;
        int previousState = this.screenState;
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (this.screenLoaded) {
            int nextScreen = -1;
            switch (this.screenState) {
                case 0:
                    nextScreen = gameState.paintTitle(graphics);
                    break;
                case 1:
                    nextScreen = this.infoScreen.paint(graphics);
                    break;
                case 3:
                case 7:
                case 24:
                    // These text screens read the held action, so scrolling continues while a key
                    // stays down; a panel that reports done returns to screen 1.
                    int key = GameScreen.getPressedAction();
                    this.panel.paint(graphics);
                    if (key != -1) {
                        if (this.panel.handleKey(key) != -1) {
                            nextScreen = 1;
                        }
                    } else {
                        this.panel.resetScroll();
                    }
                    break;
                case 9:
                    // In-game overlay: it reads the one-shot action, and when the panel finishes,
                    // flag 512 leads to screen 17, and otherwise the overlay is hidden and the
                    // game message comes back.
                    if (GameScreen.overlayShown) {
                        key = GameScreen.getLastAction();
                        this.overlay.paint(graphics);
                        if (key != -1) {
                            if (this.overlay.handleKey(key) != -1) {
                                if ((this.overlay.getFlags() & 512) == 512) {
                                    GameScreen.playSound();
                                    nextScreen = 17;
                                } else {
                                    GameScreen.overlayShown = false;
                                }

                                this.setMessages(GameState.texts[38], "", 1);
                            }
                        } else {
                            this.overlay.resetScroll();
                        }
                    } else {
                        nextScreen = gameState.paintGame(graphics);
                        // Action 3 (key -7) opens the overlay only when GameState.activeCount is
                        // above zero; the action is consumed here so the overlay does not get the
                        // same press.
                        if (GameScreen.keyAction == 3 && GameState.activeCount > 0) {
                            GameState.selectedIndex = 0;
                            GameScreen.overlayShown = true;
                            GameScreen.keyAction = -1;
                            this.setMessages(GameState.texts[36], GameState.texts[35], 1);
                        }
                    }
                    break;
                case 11:
                    nextScreen = gameState.paintList(graphics);
                    break;
                case 12:
                    nextScreen = gameState.paintDetail(graphics);
                    break;
                case 22:
                    // Screens 22 and 23 chain one after another: 22 goes to 23, and 23 goes to the
                    // game screen 9.
                    key = GameScreen.getPressedAction();
                    this.panel.paint(graphics);
                    if (key != -1) {
                        if (this.panel.handleKey(key) != -1) {
                            nextScreen = 23;
                        }
                    } else {
                        this.panel.resetScroll();
                    }
                    break;
                case 23:
                    key = GameScreen.getPressedAction();
                    this.panel.paint(graphics);
                    if (key != -1) {
                        if (this.panel.handleKey(key) != -1) {
                            nextScreen = 9;
                        }
                    } else {
                        this.panel.resetScroll();
                    }
                    break;
                case 25:
                    GameScreen.exitRequested = true;
                    nextScreen = 1;
                    break;
                default:
                    nextScreen = gameState.paintScreen(graphics, this.screenState);
            }

            // When no screen chose a change this stores -1, which cancels nothing because the load
            // has already happened.
            this.setPendingScreen(nextScreen);
        }

        // A press that arrived on another thread during this paint changes keyAction and is kept
        // for the next frame; otherwise, or on a screen change, the action is dropped.
        if (GameScreen.keyAction == previousKey || this.screenState != previousState) {
            GameScreen.keyAction = -1;
        }

        this.drawMessages(graphics);
        // Runs last so the old screen is released only after its final frame has been drawn.
        this.unloadScreen();
    }

    protected void drawMessages(Graphics graphics) {
        Font font = graphics.getFont();
        // Each box reaches 12 pixels below the bottom edge, so only its top rounded corners show.
        int boxHeight = font.getHeight() - 1;
        int textWidth;
        if (GameScreen.leftMessage.length() > 0) {
            graphics.setColor(6011647);
            textWidth = font.stringWidth(GameScreen.leftMessage) + 2;
            // Starting at x -13 hides the left rounded corners off screen, and the text sits at x
            // 1.
            graphics.fillRoundRect(-13, GameScreen.screenHeight - boxHeight, textWidth + 12, boxHeight + 12, 12, 12);
            graphics.setColor(3635883);
            graphics.drawRoundRect(-13, GameScreen.screenHeight - boxHeight, textWidth + 12, boxHeight + 12, 12, 12);
            graphics.setColor(0);
            graphics.drawString(GameScreen.leftMessage, 1, GameScreen.screenHeight - boxHeight + 2, Graphics.TOP | Graphics.LEFT);
        }

        if (GameScreen.rightMessage.length() > 0) {
            graphics.setColor(6011647);
            textWidth = font.stringWidth(GameScreen.rightMessage) + 2;
            // The right box extends 12 pixels past the right edge, and its text is right-aligned
            // to the screen edge.
            graphics.fillRoundRect(GameScreen.screenWidth - textWidth, GameScreen.screenHeight - boxHeight, textWidth + 12, boxHeight + 12, 12, 12);
            graphics.setColor(3635883);
            graphics.drawRoundRect(GameScreen.screenWidth - textWidth, GameScreen.screenHeight - boxHeight, textWidth + 12, boxHeight + 12, 12, 12);
            graphics.setColor(0);
            graphics.drawString(GameScreen.rightMessage, GameScreen.screenWidth, GameScreen.screenHeight - boxHeight + 2, Graphics.TOP | Graphics.RIGHT);
        }

    }

    /**
     * Sets both actions: keyAction for one-shot handling and pressedAction for held handling.
     */
    protected void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        GameScreen.keyAction = action;
        GameScreen.pressedAction = action;
    }

    protected void keyReleased(int keyCode) {
        GameScreen.pressedAction = -1;
    }

    public static int getLastAction() {
        return GameScreen.keyAction;
    }

    /**
     * Maps the negative device codes and the number-pad keys to Canvas game actions; -7 maps to 3,
     * a value the game screen uses to open its overlay. Other codes are returned unchanged.
     */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case -7:
                return 3;
            case -6:
            case -5:
            case KEY_NUM5:
                return FIRE;
            case -4:
            case KEY_NUM6:
                return RIGHT;
            case -3:
            case KEY_NUM4:
                return LEFT;
            case -2:
            case KEY_NUM8:
                return DOWN;
            case -1:
            case KEY_NUM2:
                return UP;
            case KEY_POUND:
                return GAME_D;
            case KEY_STAR:
                return GAME_C;
            case KEY_NUM7:
                return GAME_A;
            case KEY_NUM9:
                return GAME_B;
            default:
                return keyCode;
        }
    }

    /**
     * Queues texts for the corners. With delay 1 they appear on the next updateMessage, with delay
     * 5 on the fifth, and with delay 0 or less never, because the countdown never stops at 0.
     */
    public void setMessages(String leftText, String rightText, int delay) {
        this.pendingLeftMessage = leftText;
        this.pendingRightMessage = rightText;
        this.messageTimer = delay;
    }

    public void updateMessage() {
        if (this.messageTimer >= 0) {
            --this.messageTimer;
            if (this.messageTimer == 0) {
                // The first argument of setMessages ends up in the right box and the second in the
                // left box.
                GameScreen.rightMessage = this.pendingLeftMessage;
                GameScreen.leftMessage = this.pendingRightMessage;
            }
        }

    }

    public void initialize() {
        ResourceFile.pathPrefix = "";
        GameScreen.screenWidth = this.getWidth();
        GameScreen.screenHeight = this.getHeight();
        GameScreen.pressedAction = -1;
        GameScreen.keyAction = -1;
        this.screenLoaded = false;
        GameScreen.gameState = new GameState(this);
        GameScreen.recordData = new byte[300];
        loadRecord();
        GameScreen.exitRequested = false;
        soundOn = false;
        // Both branches clear record bytes 158 and 159 in the same way.
        if (soundOn) {
            writeField(159, 1, 0);
            writeField(158, 1, 0);
        } else {
            writeField(159, 1, 0);
            writeField(158, 1, 0);
        }

        this.setPendingScreen(0);
        GameScreen.frameCount = 0;
        GameScreen.frameDelay = 100;
        // Flags 528 include bit 512, which paint tests when the overlay closes.
        this.overlay = new TextView(528, null, 15);
        TextView.tileImage = ResourceFile.loadImage(105);
        MenuScreen.loadResources();
        ResourceFile resource = ResourceFile.open(0);
        int size = resource.readInt();
        // Resource 0 holds an int length followed by that many bytes of sound data.
        GameScreen.sound = new Sound(resource.readBytes(size), 1);
        playSound();
    }

    private void loadScreen() {
        if (this.pendingScreen == -1) {
            return;
        }
        // Set first so that loaders without a result count as loaded; loaders that return a
        // boolean override it.
        this.screenLoaded = true;
        System.gc();
        switch (this.pendingScreen) {
            case 0:
                this.screenLoaded = gameState.loadTitle();
                this.setMessages("", "", 1);
                break;
            case 1:
                this.infoScreen = new MenuScreen();
                break;
            case 3:
                this.buildPanel();
                this.setMessages(GameState.texts[40], "", 1);
                break;
            case 7:
                this.panel = new TextView(0, null, 18);
                this.setMessages(GameState.texts[40], "", 1);
                break;
            case 9:
                this.screenLoaded = gameState.loadGame(GameState.level);
                GameScreen.overlayShown = false;
                this.setMessages(GameState.texts[38], "", 5);
                break;
            case 11:
                this.screenLoaded = gameState.loadList();
                this.setMessages("", GameState.texts[37], 1);
                break;
            case 12:
                this.screenLoaded = gameState.loadDetail();
                this.setMessages("", GameState.texts[37], 1);
                break;
            case 16:
                this.screenLoaded = false;
                // Screen 16 ends the application, and screenLoaded stays false so nothing else is
                // drawn.
                GameScreen.midlet.notifyDestroyed();
                break;
            case 22:
                // The panel's content depends on the current level, so a change to the level is
                // seen on the next load.
                this.panel = new TextView(0, null, 120 + GameState.level);
                this.setMessages("", GameState.texts[37], 1);
                break;
            case 23:
                this.panel = new TextView(1, null, 2 + GameState.level);
                this.setMessages("", GameState.texts[37], 1);
                break;
            case 24:
                this.panel = new TextView(0, null, 12);
                this.setMessages(GameState.texts[40], "", 1);
                break;
            case 25:
                break;
            default:
                this.screenLoaded = gameState.loadScreen(this.pendingScreen);
        }

        // On failure pendingScreen is left as it is, so the same load is tried again on the next
        // frame.
        if (this.screenLoaded) {
            this.screenState = this.pendingScreen;
            this.pendingScreen = -1;
        }

    }

    private void unloadScreen() {
        if (!this.screenLoaded) {
            return;
        }

        // Releases resources only when this paint picked a new screen; while pendingScreen is -1
        // the current screen stays loaded.
        if (this.pendingScreen == -1) {
            return;
        }

        switch (this.screenState) {
            case 0:
                gameState.unloadTitle();
                break;
            case 1:
                this.infoScreen.update();
                this.infoScreen = null;
                break;
            case 7:
            case 22:
            case 23:
            case 24:
                this.panel = null;
                break;
            case 9:
                gameState.unloadGame();
                break;
            case 11:
                gameState.unloadList();
                break;
            case 12:
                gameState.unloadDetail();
                break;
            case 25:
                break;
            default:
                gameState.unloadScreen(this.screenState);
        }

        // Clears the corner messages, and the save write on each screen change keeps the stored
        // record in step with recordData.
        this.setMessages("", "", 1);
        this.screenLoaded = false;
        saveRecord();
        System.gc();
    }

    private void setPendingScreen(int screen) {
        this.pendingScreen = screen;
    }

    public static int getPressedAction() {
        return GameScreen.pressedAction;
    }

    public static int stringWidth(String text) {
        return Font.getDefaultFont().stringWidth(text);
    }

    /**
     * Adds half the value, rounded down, plus its low bit: 5 gives 5 + 2 + 1 = 8, and 4 gives 4 +
     * 2 + 0 = 6.
     */
    public static short scaleShort(short value) {
        return (short) (value + (value >> 1) + (value & 1));
    }

    /**
     * Builds three lines from the ints in record bytes 0-3, 4-7 and 8-11, separated by carriage
     * returns.
     */
    public void buildPanel() {
        StringBuffer buffer = new StringBuffer(128);
        buffer.append(readField(0, 4)).append('\r');
        buffer.append(readField(4, 4)).append('\r');
        buffer.append(readField(8, 4)).append('\r');
        this.panel = new TextView(0, buffer.toString(), 104);
    }

    public static void loadRecord() {
        try {
            // On first run the store is created and the buffer, all zeros after initialize, is
            // stored as record 1; later runs replace the buffer with that record. A failure only
            // prints the stack trace, so the buffer in memory is kept.
            RecordStore store = RecordStore.openRecordStore("context", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(recordData, 0, recordData.length);
            } else {
                recordData = store.getRecord(1);
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    public static void saveRecord() {
        try {
            // Writes the whole buffer as record 1, and creates it when the store is empty.
            RecordStore store = RecordStore.openRecordStore("context", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(recordData, 0, recordData.length);
            } else {
                store.setRecord(1, recordData, 0, recordData.length);
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    // Byte-based offset and length, converted to bits.
    static int readField(int offset, int length) {
        // For example, readField(4, 4) reads bits 32 to 63, which are bytes 4 to 7 taken as one
        // big-endian int.
        return readBits(offset << 3, length << 3);
    }

    static void writeField(int offset, int length, int value) {
        writeBits(offset << 3, length << 3, value);
    }

    // Reads a big-endian bit field from the saved record data.
    static int readBits(int start, int length) {
        int result = 0;
        int bit = start;

        for (int index = 1; index <= length; ++index) {
            int byteIndex = bit >> 3;
            // Shifts the wanted bit down, counting from the high bit of the byte; the & 1 removes
            // the sign extension of negative bytes. For bit 10 this is byte 1, shifted right by 5.
            int bitValue = GameScreen.recordData[byteIndex] >> 7 - (bit - (byteIndex << 3)) & 1;
            // The first bit read becomes the highest bit of the result.
            result += bitValue << length - index;
            ++bit;
        }

        return result;
    }

    // Writes a big-endian bit field into the saved record data.
    static void writeBits(int start, int length, int value) {
        int bit = start;

        for (int index = 1; index <= length; ++index) {
            int byteIndex = bit >> 3;
            // The mask is built the same way as the read shift, so fields written here read back
            // the same.
            byte mask = (byte) (1 << 7 - (bit - (byteIndex << 3)));
            if ((value & 1 << length - index) > 0) {
                GameScreen.recordData[byteIndex] = (byte) (GameScreen.recordData[byteIndex] | mask);
            } else {
                // 255 ^ mask leaves every bit but the target bit set, so only that bit is cleared;
                // the cast keeps the low 8 bits.
                GameScreen.recordData[byteIndex] = (byte) (GameScreen.recordData[byteIndex] & (255 ^ mask));
            }

            ++bit;
        }

    }

    // Copies entry number `index` of a resource file: a count byte, a table of lengths, then the entries.
    public static int readEntry(int file, int index, byte[] out) {
        ResourceFile resource = ResourceFile.open(file);
        byte[] data = resource.readBytes(resource.readInt());
        // Entries start after the count byte and the length table. For index 2 the offset is
        // data[0] + 1 + len0 + len1.
        int offset = data[0] + 1;

        for (int i = 0; i < index; ++i) {
            offset += data[i + 1] & 255;
        }

        // Lengths are unsigned bytes, so an entry holds at most 255 bytes and out must have room
        // for them.
        int length = data[index + 1] & 255;

        for (int i = 0; i < length; ++i) {
            out[i] = (byte) (data[offset + i] & 255);
        }

        return length;
    }

    public static String readText(int file, int index) {
        byte[] bytes = new byte[256];
        int length = readEntry(file, index, bytes);
        StringBuffer buffer = new StringBuffer(length);

        for (int i = 0; i < length; ++i) {
            // Each byte becomes the char with the same value, 0 to 255, without any charset
            // decoding.
            buffer.append((char) (bytes[i] & 255));
        }

        return buffer.toString();
    }

    public static void playSound() {
        // Playback happens only when soundOn is set, and errors from the device are ignored.
        if (soundOn) {
            try {
                sound.play(1);
            } catch (Exception e) {
            }
        }

    }

    public static void stopSound() {
        try {
            sound.stop();
        } catch (Exception e) {
        }

    }

    protected void hideNotify() {
        // When the canvas is hidden during play with no overlay, the game is paused and one frame
        // is drawn, so the paused state is on screen when it shows again.
        if (this.screenState == 9 && !GameScreen.overlayShown) {
            GameState.pauseGame();
            this.renderFrame();
        }

        stopSound();
    }
}
