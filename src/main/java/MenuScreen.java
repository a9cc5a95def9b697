/*
 * Drives a tree-shaped text menu whose entries are 8-byte records read from resource 103.
 * loadResources must run before any instance exists: it fills the static record bytes, resolves
 * each label through GameScreen.readText, and loads the header and banner images. A new instance
 * hides or shows entries according to saved fields, then lists the children of the root. Each
 * paint call first consumes the last key action, which moves the cursor, descends, goes back or
 * picks an item, and then draws. paint returns the chosen action value, which stays -1 until a
 * leaf is picked.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {

	boolean hidden = false;
	/**
	 * Flat menu records, 8 bytes per entry, read and written through getField and setField with
	 * the F_ offsets.
	 */
	static byte[] data;
	/**
	 * Slot 0 holds the total entry count, slot 1 the number of listed children, slot 2 the cursor
	 * position, and slots from 3 on the record index of each listed child.
	 */
	static int state[];
	static String[] labels;

	int selected;

	static Image header;
	static Image banner;

	public static void loadResources() {
		ResourceFile res = ResourceFile.open( 103);

		int nTextSize = res.readInt();
		int nTextCount = res.readByte();

		data = res.readBytes( nTextSize - 1);

		// Three header slots plus one per entry, enough even if every entry shares one parent.
		state = new int[3 + nTextCount];
		state[0] = nTextCount;

		labels = new String[nTextCount];
		for (int i = 0; i < nTextCount; i++) {
			labels[i] = GameScreen.readText( 14, getField(i, F_TEXT_ID));
		}

		header = ResourceFile.loadImage( 101);
		banner = ResourceFile.loadImage( 102);
	}

	public MenuScreen() {
		refreshStates();
		// After an exit request the root opens with the cursor on its fifth listed child, and the
		// flag is cleared so later menus start at the top.
		if (GameScreen.exitRequested) {
			loadChildren( 0, 4);
			GameScreen.exitRequested = false;
		} else {
			loadChildren( 0, 0);
		}
		// -1 means nothing chosen; paint keeps returning it until an M_ACTION_SELECTED item fires.
		selected = -1;
	}

	public void update() {
	}

	public int paint( Graphics g) {
		int width = GameScreen.screenWidth, height = GameScreen.screenHeight;

		// Input is handled inside paint, so the cursor moves at most once per frame, before
		// drawing.
		handleKey( GameScreen.getLastAction());

		// Fill background
		GameState.fillRect( g, 0, 0, width-0, height-0, 0xFFFFFFFF);

		if (!hidden) {
			int ty = 0;
			final int bottomPadding = 66;
			// Although called bottomPadding, the 66 px are reserved above the list for the header,
			// and rows start below them.
			int areaHeight = (height - bottomPadding);

			// header is 198 pixels wide, banner 149x53
			g.drawImage( header, (width - 198) >> 1, ty, Graphics.TOP | Graphics.LEFT);

			// Screens 128 px tall or less skip the banner, so its 53 px stay free for rows.
			if (height > 128) {
				g.drawImage( banner, (width - 149) >> 1,
						height - 53, Graphics.TOP | Graphics.LEFT);
				areaHeight -= 53;
			}

			// For example, height 208 gives 208 - 66 = 142, minus 53 for the banner is 89, and 89
			// / 17 gives 5 rows.
			int numItems = areaHeight / ROW_H;
			int nItemCount = state[STATE_ITEM_COUNT];

			if (nItemCount < numItems)
				numItems = nItemCount;

			// Centres the rows in the leftover space: 5 rows of 17 px in 89 px leave 4 px, so rows
			// start at 66 + 2 = 68.
			int row = bottomPadding + ((areaHeight - ROW_H * numItems) >> 1);
			int scroll = state[STATE_ITEM];

			int scrollPos = 0;

			// Keeps the cursor on the last visible row once it gets there. With 5 rows and the
			// cursor at 7, scrollPos is 3 and positions 3 to 7 are shown.
			if (scroll >= numItems - 1)
				scrollPos = scroll - (numItems - 1);

			int selectorRow = row + ROW_H * (scroll - scrollPos);

			g.setColor( 0, 0, 0);
			char[] selector = new char[1];
			selector[0] = '>';


			// Markers at both screen edges flank the cursor row; the right one starts 6 px from
			// the edge.
			g.drawChars(selector, 0, selector.length, 0, selectorRow, Graphics.TOP | Graphics.LEFT);

			selector[0] = '<';
			g.drawChars(selector, 0, selector.length, GameScreen.screenWidth-6, selectorRow, Graphics.TOP | Graphics.LEFT);

			g.setColor( 0x94, 0x6B, 0x52);

			for (int i = scrollPos; i < scrollPos + numItems; i++) {
				// Maps the list position to the record index, which also indexes labels.
				int itemNum = state[STATE_PARENT_S + i];

			  	// Only the cursor row is black; the colour goes back to brown after each row.
			  	if (i == scroll)
			  		g.setColor( 0, 0, 0);

			  	int xQ = (width - GameScreen.stringWidth( labels[itemNum])) >> 1;

			    g.drawString(  labels[itemNum], xQ, row, Graphics.TOP | Graphics.LEFT);

			  	g.setColor( 0x94, 0x6B, 0x52);

			  	row += ROW_H;
			}
		}

		return selected;
	}

	public void handleKey( int nKeyCode) {
		int numItems = state[STATE_ITEM_COUNT];
	 	int currentItem = state[STATE_ITEM];

		switch (nKeyCode) {
			case Canvas.UP:
				// The cursor stops at both ends and does not wrap.
				if (currentItem > 0) {
					currentItem--;
				}
				state[STATE_ITEM] = currentItem;
			break;

			case Canvas.DOWN:
				if (currentItem < numItems - 1) {
					currentItem++;
				}
				state[STATE_ITEM] = currentItem;
			break;

			// Action code 3 goes back to the parent level, while FIRE runs the item's own action.
			case 3:
		    	enterItem(currentItem);
				break;

			case Canvas.FIRE:
		    	activate(currentItem);
				break;
		}
	}

	static int getField(int parent, int field)
  	{
		// Record bytes are signed, so stored values above 127 come back negative; refreshStates
		// treats -1 as having no autotest field.
		return (int) (data[parent * 8 + field]);
	}

	static void setField(int parent, int field, int value)
 	{
		data[parent * 8 + field] = (byte) value;
	}

	void loadChildren(int nTextID, int nItem)
	{
		int i, count = 0;

		// The cursor is set before filtering, so the caller must pass a position below the
		// resulting child count.
		state[STATE_ITEM] = nItem;
		int nItemCount = state[STATE_TOTAL];

		for ( i = 0; i < nItemCount; ++i) {
			if (getField(i, F_PARENT) == nTextID) {
				// Entries that refreshStates flagged S_TERM are left out of the list.
				if ((getField(i, F_STATE) & S_TERM) != S_TERM)
					state[STATE_PARENT_S + count++] = i;
			}
		}
		state[STATE_ITEM_COUNT] = count;

		String left;

		// The root has no left soft label, deeper levels use text 40, and the right label is
		// always text 39.
		if (nTextID == 0)
			left = "";
		else {
			left = GameState.texts[40];
		}

		String right = "";
		right = GameState.texts[39];

		GameScreen.instance.setMessages(left, right, 1);
	}

	void enterItem(int nItem)
	{
		// Going back: the entry's F_BACK byte names an entry whose parent is the level to show
		// again.
		int parent = getField(state[STATE_IDX_S + nItem], F_BACK);
		int nTextId = getField(parent, F_PARENT);

		int i, nChildId;

		// Counts the visible siblings before that entry, so the cursor lands on it. If it is not
		// found, the count becomes the number of visible siblings.
		for (nChildId = 0, i = 0; i < state[STATE_TOTAL]; ++i) {
			if (getField(i, F_PARENT) == nTextId && (getField(i, F_STATE) & S_TERM) != S_TERM) {
				if (i == parent)
					break;
				++nChildId;
			}
		}

		loadChildren(nTextId, nChildId);
	}

	void activate(int nItem)
	{
		// The F_ACTION byte means a returned value or a parent id to open, depending on F_TYPE.
		int parent = state[STATE_IDX_S + nItem];
		int field = getField(parent, F_ACTION);
		int type = getField(parent, F_TYPE);

		switch (type) {
			case M_ACTION_SELECTED:
				selected = field;
				break;

			case M_ACTION_SUBMENU:
				loadChildren(field, 0);
				break;

			case M_ACTION_ENTER:
				// FIRE on an ENTER item behaves like the back action.
				enterItem(nItem);
				break;
		}
	}

	void refreshStates()
	{
		int flag;

		for (int i = 0; i < state[STATE_TOTAL]; i++) {
			// -1 leaves the entry's state untouched. Any other value is a field number passed to
			// GameScreen.readField, and the entry is shown only when that returns 1.
			flag = getField(i, F_AUTOTEST);

			if (flag == -1)
				continue;

			if (GameScreen.readField(flag & 0xFF, 1) == 1)
				flag = S_NONE;
			else
				flag = S_TERM;

			setField(i, F_STATE, flag);
		}
	}

	/**
	 * Indices into state; STATE_IDX_S and STATE_PARENT_S name the same first child slot.
	 */
	public static final int STATE_TOTAL = 0;
	public static final int STATE_ITEM = 2;
	public static final int STATE_ITEM_COUNT = 1;
	public static final int STATE_PARENT_S = 3;
	public static final int STATE_IDX_S = STATE_PARENT_S;

	public static final int ROW_H = 17;

	/**
	 * Byte offsets within an 8-byte menu record.
	 */
	public static final int F_PARENT = 0;
	public static final int F_BACK = 1;
	public static final int F_TEXT_ID = 2;
	public static final int F_TYPE = 3;
	public static final int F_ACTION = 4;
	public static final int F_AUTOTEST = 5;
	public static final int F_STATE = 6;

	static final int M_ACTION_SELECTED = 0;
	static final int M_ACTION_SUBMENU = 1;
	static final int M_ACTION_ENTER = 2;

	static final int S_TERM = 0x02;
	static final int S_NONE = 0x00;
}
