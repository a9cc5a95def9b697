/*
 * Shows a scrollable title menu built from 8-byte records read from a pack resource, and reports
 * the chosen entry. loadMenu must run first, since the constructor and every later call use the
 * static menuData and menuState it creates. menuState holds the record count at [0], the visible
 * row count at [1], the selected row at [2], and from [3] on the record index of each visible row.
 * setParent fills that list with the records under one parent, and render reads the key, moves or
 * activates the selection, then draws.
 */
package BrateNo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu {
	Image background;

  static byte[] menuData;
  static int[] menuState;
  static String[] menuLabels;

  int result;

  public static void loadMenu() {
    int length;

    // Read the menu records and their labels.
    PackFile file = PackFile.openResource(101);

    length = file.readInt();
    int count = file.readByte();
    // The stored length includes the count byte already read, hence one less.
    menuData = file.readBytes(length-1);
    // Three header slots plus room for every record to be visible at once.
    menuState = new int[count+3];
    menuState[0] = count;

    menuLabels = new String[count];
    for (int y = 0; y < count; y++) {
      menuLabels[y] = GameCanvas.readRecordString(13, getMenuByte(y, 2));
    }

    return;
  }

  public Menu() {
		background = PackFile.loadImage(100);

    updateEnabled();
    setParent(0, 0);

    result = -1;
  }

	public void releaseBackground() {
		background = null;
	}

  public int render(Graphics g) {

		int screenWidth = GameCanvas.screenWidth;
		int	screenHeight = GameCanvas.screenHeight;

		handleKey(GameCanvas.getPressedAction());

		// Clear and paint the title menu.
		GameScreens.fillScreenRect(g, 0, 0, screenWidth, screenHeight, 0xffffffff);

		// The title image takes the top 36 pixels; the menu is centred in
		// the space below it.
		int roomHeight = screenHeight - 36;

		g.drawImage(background, (screenWidth - 96) >> 1, 0, 0);

		// Number of rows that fit below the title.
		int maxRows = roomHeight / 9;
		int displayRows = menuState[1];
		if (displayRows < maxRows) {
			maxRows = displayRows;
		}

		// Centres the rows in the space below the title; with screenHeight 160 and 5 rows,
		// roomHeight is 124 and top is 36 + (124 - 45) / 2 = 75.
		int top = 36 + ((roomHeight - maxRows * 9) >> 1);
		int selectedRow = menuState[2];
		int scrollTop = 0;
		int drawRow, labelRow;
		// Pins the cursor to the last fitting row once the selection reaches it; with 5 rows
		// fitting and row 7 selected, scrollTop is 3 and the cursor sits on row 4.
		if (selectedRow >= maxRows - 1) {
			// Possibly overflowing.
			drawRow = maxRows - 1;
			scrollTop = selectedRow - drawRow;
		}

		int cur = top + (selectedRow - scrollTop) * 9;
		g.setColor(0);
		char[] arrow = new char[1];
		arrow[0] = '>';

		g.drawChars(arrow, 0, arrow.length, 0, cur, Graphics.TOP | Graphics.LEFT);
		arrow[0] = '<';
		g.drawChars(arrow, 0, arrow.length, screenWidth-6, cur, 0);

		g.setColor(148, 107, 82);

		// Draw the menu.
		int x;
		for (int u = scrollTop; u < scrollTop + maxRows; u++) {
			labelRow = menuState[3+u];
			if (u == selectedRow) {
				g.setColor(0);
			}
			x = (screenWidth - GameCanvas.measureText(menuLabels[labelRow])) >> 1;
			g.drawString(menuLabels[labelRow], x, top, 0);
			g.setColor(148, 107, 82);

			// Next row.
			top += 9;
		}

    // Stays -1 until a record with action type 0 is activated.
    return result;
  }

  // Called every frame with the current key action.
  public void handleKey(int key) {
    int max = menuState[1];
    int data = menuState[2];

    switch (key) {
    case GameCanvas.KEY_UP:
      if (data > 0) {
				data--;
      }
      menuState[2] = data;
      break;
		case 3:
			focusParent(data);
			break;
    case GameCanvas.KEY_DOWN:
      if (data < max-1) {
				data++;
      }
      menuState[2] = data;
      break;
    case GameCanvas.KEY_FIRE:
      activate(data);
      break;
    }
  }

  // Each menu record is 8 bytes long.
  static int getMenuByte(int idx, int shift) {
    // Record idx starts at byte idx * 8, so record 3, byte 2 is menuData[26].
    return menuData[(idx << 3) + shift];
  }

  static void setMenuByte(int idx, int shift, int val) {
    menuData[(idx << 3) + shift] = (byte) val;
  }

  // Lists the visible children of parent and selects row preOff.
  void setParent(int parent, int preOff) {
    menuState[2] = preOff;
    int count = 0;
    int max = menuState[0];
    for (int u = 0; u < max; u++) {
      // Bit 2 of byte 6 marks a hidden record.
      if (getMenuByte(u, 0) == parent && (getMenuByte(u, 6) & 2) != 2) {
				menuState[3+count++] = u;
      }
    }
    menuState[1] = count;
  }

	void focusParent(int item) {
		// Byte 1 of the selected record names the record to return to; its position among its
		// visible siblings becomes the new selection.
		item = getMenuByte(menuState[3+item], 1);
		int parent = getMenuByte(item, 0);

		int count = 0, u;
		int max = menuState[0];
		for (u = 0; u < max; u++) {
			if (getMenuByte(u, 0) == parent && (getMenuByte(u, 6) & 2) != 2) {
				if (u == item) {
					break;
				}
				count++;
			}
		}
		setParent(parent, count);
	}

  void activate(int u) {
    int item = menuState[3+u];
    int data = getMenuByte(item, 4);

    switch (getMenuByte(item, 3)) {
    case 0:
      result = data;
      break;
    case 1:
      setParent(data, 0);
      break;
		case 2:
			focusParent(u);
			break;
    }
	}

	// Hides entries whose unlock flag is not set.
  void updateEnabled() {
    int max = menuState[0];
    for(int u =0, r, data; u < max; u++) {
      data = getMenuByte(u, 5);
      if (data != -1) {
				// Writes the whole of byte 6: 0 shows the record and 2 hides it.
				if (GameCanvas.readPacked(data & 0xff, 1) == 1) {
					r = 0;
				} else {
					r = 2;
				}
				setMenuByte(u, 6, r);
      }
    }
  }
}
