/*
 * Runs a full-screen game as a state machine of screens, driven by a background thread that
 * repaints at a fixed frame delay. Each paint first enters any pending screen through GameScreens,
 * Menu or ScrollText, then draws the current screen, which returns the next state or -1. If a
 * change was requested, the old screen is torn down and the save buffer is written to the record
 * store. Key events set static action codes that paint reads and clears. A 300-byte save buffer is
 * shared through static helpers that read and write it as big-endian bit fields.
 */
package BrateNo;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as its own Runnable for the frame loop; the constructor starts that thread only after init,
 * so every field is set before the first paint.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
    // Screen state IDs.
    public final static int STATE_INTRO = 0;
    public final static int STATE_MENU = 1;
    public final static int STATE_BEST_TOTALS = 3;
    public final static int STATE_LEVEL = 9;
    public final static int STATE_RESULTS = 11;
    public final static int STATE_GAME_OVER = 12;
    public final static int STATE_EXIT = 16;
    public final static int STATE_LEVEL_SELECT = 17;
    public final static int STATE_LEVEL_STORY = 22;
    public final static int STATE_LEVEL_HELP = 23;
    public final static int STATE_ABOUT = 24;

    // Game action codes returned by getGameAction.
    public final static int KEY_LEFT = 2;
    public final static int KEY_UP = 1;
    public final static int KEY_RIGHT = 5;
    public final static int KEY_DOWN = 6;
    public final static int KEY_FIRE = 8;
    /**
     * Static, so the assignment in the constructor makes it reachable from the static state code;
     * STATE_EXIT uses it to end the application.
     */
    static MIDlet midlet;
    /**
     * The screen drawn each frame; only changed when a pending state is entered successfully.
     */
    private int currentState;
    /**
     * The screen to enter at the start of the next paint, or -1 when no change is requested.
     */
    private int pendingState;
    static int frameDelay;
    /**
     * Incremented once per requested frame.
     */
    private static int frameCount;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Holds the action of the key currently held and is reset to -1 on release, so screens reading
     * it see held keys repeat every frame.
     */
    public static int keyAction;
    /**
     * Holds the action of the latest press and is reset after every paint, so a screen reading it
     * sees each press in one frame only.
     */
    public static int pressedAction;
    /**
     * True once the pending state has been entered; paint draws only then, and leaveState tears
     * down only then.
     */
    private boolean stateActive;
    private GameScreens gameScreens;
    private ScrollText page;
    private ScrollText subMenu;
    private static boolean inSubMenu;
    private Menu mainMenu;
    static byte[] saveData;
    static Font font;

    public GameCanvas(MIDlet midlet)
    {
        this.midlet = midlet;
        init();
        new Thread(this).start();
    }

    public void run()
    {
        long start;
        // The loop never ends; the application stops through notifyDestroyed on STATE_EXIT.
        while (true)
        {
            start = System.currentTimeMillis();
            requestFrame();
            long frameTime = System.currentTimeMillis() - start;
            // With frameDelay 125, a frame taking 40 ms sleeps 85 ms; a frame taking 130 ms does
            // not sleep at all.
            if(frameTime < frameDelay)//keep a fixed frame rate
                try { Thread.sleep(frameDelay - frameTime); } catch (Exception e){}
        }
    }

    public void requestFrame()
    {
        frameCount++;
        repaint();
        // serviceRepaints blocks until paint has run, so the measured frame time includes drawing.
        serviceRepaints();
    }

    public void paint(Graphics g)
    {
        // Entering first means a state requested by the previous frame is set up before anything
        // is drawn for it.
        applyPendingState();
        if(stateActive)
        {
            int nextState = -1;//stays -1 when the screen requests no state change
            g.setFont(font);
            switch (currentState)
            {
                case STATE_INTRO:
                    nextState = gameScreens.drawIntro(g);
                    break;
                case STATE_MENU:
                    nextState = mainMenu.render(g);
                    break;
                case STATE_LEVEL_HELP:
                    // Text pages use the held key, so holding a direction keeps acting on the
                    // page; with no key held, resetScroll is called every frame.
                    int helpPressed = getKeyAction();
                    page.paint(g);
                    if(helpPressed != -1)
                    {
                        int helpChoice = page.onKey(helpPressed);
                        if(helpChoice != -1)
                        {
                            // A level is reached by the chain story page, then help page, then the
                            // level itself.
                            nextState = STATE_LEVEL;
                        }
                    }
                    else
                    {
                        page.resetScroll();
                    }
                    break;
                case STATE_LEVEL_STORY:
                    int storyPressed = getKeyAction();
                    page.paint(g);
                    if(storyPressed != -1)
                    {
                        int storyChoice = page.onKey(storyPressed);
                        if(storyChoice != -1)
                        {
                            nextState = STATE_LEVEL_HELP;
                        }
                    }
                    else
                    {
                        page.resetScroll();
                    }
                    break;
                case STATE_LEVEL:
                    if(inSubMenu)
                    {
                        // The sub menu reads the one-frame press rather than the held key, so each
                        // press acts on it once.
                        int subMenuPressed = getPressedAction();
                        subMenu.paint(g);
                        g.drawString(GameScreens.labels[36], 2, screenHeight - font.getHeight() - 1, 0);
                        // The second label is right-aligned by subtracting its measured width,
                        // keeping a 2-pixel margin like the left label.
                        g.drawString(GameScreens.labels[35], screenWidth - 2 - measureText(GameScreens.labels[35]), screenHeight - font.getHeight() - 1, 0);
                        if(subMenuPressed != -1)
                        {
                            if(subMenu.onKey(subMenuPressed) != -1)
                            {
                                // Flag bit 9, which is 0x200, sends the player to the level
                                // select screen. Any other choice closes the sub menu and resumes the
                                // level.
                                if((subMenu.getFlags() & 0x200) == 512)
                                {
                                    nextState = STATE_LEVEL_SELECT;
                                }
                                else
                                {
                                    inSubMenu = false;
                                }
                            }
                        }
                        else
                        {
                            subMenu.resetScroll();
                        }
                        break;
                    }
                    else{
                    nextState = gameScreens.updateLevel(g);
                    // Action 3 comes only from key code -6 in getGameAction; the sub menu opens
                    // only while GameScreens.energy is above zero.
                    if(pressedAction == 3 && GameScreens.energy > 0)//left soft key opens the sub menu
                    {
                        GameScreens.dialogOpen = 0;
                        inSubMenu = true;
                    }
                    }
                    break;
                case STATE_RESULTS:
                    nextState = gameScreens.drawResults(g);
                    break;
                case STATE_GAME_OVER:
                    nextState = gameScreens.drawGameOver(g);
                    break;
                case STATE_BEST_TOTALS:
                // State 7 shares the text page handling with the best totals screen; both return
                // to the main menu.
                case 7:
                    int pagePressed = getKeyAction();
                    page.paint(g);
                    if(pagePressed != -1)
                    {
                        int pageChoice = page.onKey(pagePressed);
                        if(pageChoice != -1)
                        {
                            nextState = STATE_MENU;
                        }
                    }
                    else
                    {
                        page.resetScroll();
                    }
                    break;
                case STATE_ABOUT:
                    int aboutPressed = getKeyAction();
                    page.paint(g);
                    if(aboutPressed != -1)
                    {
                        int aboutChoice = page.onKey(aboutPressed);
                        if(aboutChoice != -1)
                        {
                            nextState = STATE_MENU;
                        }
                    }
                    else
                    {
                        page.resetScroll();
                    }
                    break;
                default:
                    // Any state without its own case is drawn by GameScreens, which returns the
                    // next state.
                    nextState = gameScreens.updateScreen(g, currentState);
                    break;
            }
            
            // A result of -1 leaves no pending state, so the same screen is drawn again next
            // frame.
            setPendingState(nextState);
            
        }
        pressedAction = -1;
        // Fire is cleared after one frame even while the key is held, so it acts once per press;
        // direction keys stay set until release.
        if(keyAction == KEY_FIRE)
        {
            keyAction = -1;
        }
        // Runs after drawing, so the old screen finishes its last frame before it is torn down.
        leaveState();//exit current screen and save data
    }

    protected void keyPressed(int keyCode)
    {
        keyAction = getGameAction(keyCode);
        pressedAction = keyAction;
    }

    protected void keyReleased(int keyCode)
    {
         keyAction = -1;
    }

    // Maps soft keys and the number pad to game actions.
    public int getGameAction(int keyCode)
    {
        // Replaces the platform mapping; any key code not listed is returned unchanged as the
        // action.
        int action;
        switch(keyCode)
        {
            case -7:
            case 4:
            case KEY_NUM5:
                action = KEY_FIRE;
            break;
            case -6:
                //left soft key
                action = 3;
            break;
            case -4:
            case KEY_NUM6:
                action = KEY_RIGHT;
            break;
            case -3:
            case KEY_NUM4:
                action = KEY_LEFT;
            break;
            case -2:
            case KEY_NUM8:
                action = KEY_DOWN;
            break;
            case -1:
            case KEY_NUM2:
                action = KEY_UP;
            break;
            case KEY_POUND:
                action = GAME_D;
            break;
            case KEY_STAR:
                action = GAME_C;
            break;
            case KEY_NUM7:
                action = GAME_A;
              break;
            case KEY_NUM9:
                action = GAME_B;
              break;
            default:
                action = keyCode;
            break;
        }
        return action;
    }

    public void init()
    {
        // The folder name is also used as the record store name by the save methods.
        PackFile.folder = "BrateNo";//read data in folder
        PackFile.loadIndex();
        GameCanvas.screenWidth = getWidth();
        GameCanvas.screenHeight = getHeight();
        GameCanvas.keyAction = -1;//no action
        GameCanvas.pressedAction = -1;
        stateActive = false;
        gameScreens = new GameScreens(this);
        // Created before loadSaveData, which either stores this buffer as the first record or
        // replaces it with the stored one.
        GameCanvas.saveData = new byte[300];//shared save buffer, read and written through the bit helpers below
        loadSaveData();
        // The intro is entered on the first paint, not here.
        setPendingState(STATE_INTRO);    //set intro as pending state
        GameCanvas.frameCount = 0;
        GameCanvas.frameDelay = 125;//milliseconds per frame
        subMenu = new ScrollText(528, null, 14);
        ScrollText.background = PackFile.loadImage(103);
        Menu.loadMenu();
        GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    private void applyPendingState()
    {
        if(pendingState == -1)
            return;
        // Assumed true; each case whose setup can fail overwrites it with the setup result.
        stateActive = true;
        
        switch(pendingState)
        {
        case STATE_INTRO: 
            stateActive = gameScreens.startIntro();
            break;
        case STATE_MENU: 
            mainMenu = new Menu();
            break;
        case STATE_BEST_TOTALS:
            buildBestTotals();
        break;
        case STATE_LEVEL: 
            // inSubMenu is reset so every level entry starts with the sub menu closed.
            stateActive = gameScreens.loadLevel(GameScreens.level);
            inSubMenu = false;
            break;
        case STATE_RESULTS:
            stateActive = gameScreens.startResults();
        break;
        case STATE_GAME_OVER:
            stateActive = gameScreens.startGameOver();
        break;
        case STATE_LEVEL_HELP:
            // The page id follows the level: at level 2 the help page uses 3 and the story page
            // uses 107.
            page = new ScrollText(1, null, 1 + GameScreens.level);
        break;
        case STATE_LEVEL_STORY:
            page = new ScrollText(0, null, 105 + GameScreens.level);
        break;
        case STATE_ABOUT:
            page = new ScrollText(0, null, 11);
        break;
        case STATE_EXIT:
            // stateActive stays false, so this state is never committed as currentState.
            stateActive = false;
            midlet.notifyDestroyed();
            break;
        case 7:  page = new ScrollText(0, null, 17);
            break;
        default:
            stateActive = gameScreens.enterScreen(pendingState);
            break;
        }
        
        // On a failed entry pendingState is kept, so the same entry is retried next frame while
        // paint draws nothing.
        if(stateActive)
        {
            currentState = pendingState;
            pendingState = -1;
        }
    }

    private void leaveState()
    {
        // Teardown happens only when a screen is active and a change has been requested.
        if(!stateActive)
            return;
        if(pendingState == -1)
            return;
        switch(currentState)
        {
        case STATE_INTRO: 
            gameScreens.stopIntro();
            break;
        case STATE_MENU: 
            mainMenu.releaseBackground();
            mainMenu = null;//allow garbage collection
            break;
        case STATE_LEVEL:
            gameScreens.unloadLevel();
        break;
        case STATE_LEVEL_HELP:
        case STATE_LEVEL_STORY:
        case 7:
        case STATE_ABOUT:
            page = null;
        break;
        case STATE_RESULTS:
            gameScreens.stopResults();
        break;
        case STATE_GAME_OVER:
            gameScreens.stopGameOver();
        break;
        default:
            gameScreens.exitScreen(currentState);
        break;
        }
        stateActive = false;
        // Save data is written at every screen change, not only on exit.
        writeSaveData();
    }

    private void setPendingState(int _pending)
    {
       pendingState = _pending;
    }
    

    public static int getPressedAction()
    {
        return pressedAction;
    }

    public static int getKeyAction()
    {
        return keyAction;
    }

    public static int measureText(String s)
    {
       return font.stringWidth(s);
    }

    
    public void buildBestTotals()
    {
        StringBuffer totals = new StringBuffer(128);
        // Each total takes one line ending in '\r'; for example readPacked(4, 4) reads bits 32 to
        // 63 of saveData.
        totals.append(readPacked(0, 4)).append('\r');//three 32-bit values stored at bytes 0, 4 and 8 of saveData
        totals.append(readPacked(4, 4)).append('\r');
        totals.append(readPacked(8, 4)).append('\r');
        page = new ScrollText(0, totals.toString(), 102);
    }

    public static void loadSaveData()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(PackFile.folder, true);
            // A new, empty store is seeded with the current buffer; otherwise the buffer is
            // replaced by stored record 1.
            if(rs.getNumRecords() == 0)
                rs.addRecord(saveData, 0, saveData.length);
            else
                saveData = rs.getRecord(1);
            rs.closeRecordStore();
        }
        // A failed read or write still closes the store it opened.
        catch(RecordStoreException e) { try { rs.closeRecordStore(); } catch(Exception none) { } }
    }

    public static void writeSaveData()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(PackFile.folder, true);
			if(rs.getNumRecords() == 0)
				rs.addRecord(saveData, 0, saveData.length);
			else
				rs.setRecord(1, saveData, 0, saveData.length);
            rs.closeRecordStore();
        }
        // A failed read or write still closes the store it opened.
        catch(RecordStoreException e) { try { rs.closeRecordStore(); } catch(Exception none) { } }
    }

    static int readPacked(int byteOffset, int byteCount)
    {
        // Byte offsets and counts are multiplied by 8 to become bit positions and bit counts.
        return readBits(byteOffset << 3, byteCount << 3);
    }

    static void writePacked(int byteOffset, int byteCount, int value)
    {
        writeBits(byteOffset << 3, byteCount << 3, value);
    }

    static int readBits(int bitPosData, int bitCount)// use savedata memory for globalData
    {
        int result = 0;
        int absolutePos;
        int offSet = bitPosData;
        for(int i = 1; i <= bitCount; i++)//read savedata one bit at a time
        {
            absolutePos = offSet >> 3;
            // For bit position 10 the byte is 1 and the shift is 7 - 2 = 5, the third bit from the
            // top; it is added at weight 2 to the power of bitCount - i, most significant first.
            // With bitCount 32 the first bit lands in the int's sign bit.
            result += ((saveData[absolutePos] >> 7 - (offSet - (absolutePos << 3)) & 1) << bitCount - i);//bitCount - i for big endian save
            offSet++;
        }
        return result;
    }

    static void writeBits(int bitPosData, int bitCount, int outInt)
    {
        int bindex = 0;
        int absIndex = 0;
        int value = 0;
        int offset = bitPosData;
        for(int i = 1; i <= bitCount; i++)
        {
            absIndex = offset >> 3;
            bindex = offset - (absIndex << 3);
            // The mask counts bits from the top of the byte: bindex 0 gives 0x80 and bindex 7
            // gives 0x01.
            value = (byte)(1 << 7 - bindex);
            // Bits of outInt are taken from weight bitCount - 1 down to 0, the same order readBits
            // rebuilds them in.
            if((outInt & (1 << bitCount - i)) != 0)
                saveData[absIndex] = (byte)(saveData[absIndex] | value);//set high bit at specified place
            else
                saveData[absIndex] = (byte)(saveData[absIndex] & (0xff ^ value));// set 0 at specified place
            offset++;
        }
    }

//reads one length-prefixed record from a packed resource
    public static int readRecordInto(int resourceId, int recordIndex, byte[] outputBuffer)
    {
        PackFile resource = PackFile.openResource(resourceId);
        // The resource starts with an int length, followed by that many bytes holding a header and
        // all records.
        byte records[] = resource.readBytes(resource.readInt());//size of resourceRecord array
        // records[0] is the record count; the data starts after that count and one length byte per
        // record. With a count of 3, lengths sit at 1 to 3 and record 0 starts at 4.
        int offset = records[0] + 1;
        for(int i = 0; i < recordIndex; i++)
            offset += records[i + 1] & 0xff;//skip the lengths of the preceding records
        // Lengths are masked to 0 to 255, so one record holds at most 255 bytes.
        int recordLen = records[recordIndex + 1] & 0xff;//extract stored recordLength
        for(int i = 0; i < recordLen; i++)
            outputBuffer[i] = records[offset + i];//read actual byteStream records
        return recordLen;
    }

     public static String readRecordString(int resourceId, int recordIndex)
    {
        String s;

            // 256 bytes covers the largest record of 255 bytes.
            byte array[] = new byte[256];
            int recLength = readRecordInto(resourceId, recordIndex, array);
            StringBuffer stringBuffer = new StringBuffer(recLength);
            for(int i = 0; i < recLength; i++)
                stringBuffer.append((char)(array[i] & 0xff));
            s = stringBuffer.toString();
        return s;
    }
}
