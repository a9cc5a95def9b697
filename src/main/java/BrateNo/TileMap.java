/*
 * Draws a rectangular grid of image tiles, scrolled by a pixel offset and clipped to the clip
 * size. setSize creates the column-first grid and setTileset supplies images and tile dimensions.
 * Each sets a bit in flags, and draw renders only when both are set.
 */
package BrateNo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

	private int flags;
	protected Image[] tiles;
	protected short[] tileIndex;
	protected int tileWidth, tileHeight;
	private short[][] grid;
	protected int columns, rows;

	public void draw( Graphics g, int xOffset, int yOffset) {

		int nClipWidth = g.getClipWidth();
		int nClipHeight = g.getClipHeight();

		// After negating, a positive scroll becomes a negative screen offset. For example, 50 with
		// 24-pixel tiles gives column 2 and starts drawing at x = -2.
		xOffset = -xOffset;
		yOffset = -yOffset;

		int i, n, nOffsetX, nOffsetY, ltx, lty;
		int x, y;

		// With a scroll of zero or less, drawing starts at column 0, shifted right by that many
		// pixels.
		if (xOffset < 0) {
			nOffsetX = -xOffset / tileWidth;
			ltx = xOffset % tileWidth;
		} else {
			nOffsetX = 0;
			ltx = xOffset;
		}

		if (yOffset < 0) {
			nOffsetY = -yOffset / tileHeight;
			lty = yOffset % tileHeight;
		} else {
			nOffsetY = 0;
			lty = yOffset;
		}

		// grid and tileset must both be set
		if ((flags & 6) == 6
				&& nOffsetX < columns && nOffsetY < rows && ltx < nClipWidth
				&& lty < nClipHeight) {
			// Rows form the outer loop and columns the inner one. Each loop stops at the clip edge
			// or the last grid cell, whichever comes first.
			n = nOffsetY;
			y = lty;

			do {
				i = nOffsetX;
				x = ltx;

				do {
					int tile = grid[i][n];

					// Negative cells are indirect: -1 reads tileIndex[0], -2 reads tileIndex[1].
					if (tile < 0)
						tile = tileIndex[(-tile) - 1];

					// 0 means empty; other values are 1-based tile numbers.
					if (tile > 0) {

						tile -= 1;

						// Tile numbers beyond the image array are skipped, not drawn.
						if (tile < tiles.length)
							g.drawImage(tiles[tile], x, y, Graphics.TOP | Graphics.LEFT);
					}

					x += tileWidth;
					i++;
				} while (x < nClipWidth && i < columns);

				y += tileHeight;
				n++;
			} while (y < nClipHeight && n < rows);
		}
	}

	public int getTileHeight() {
		return tileHeight;
	}

	public short getTile(int column, int row) {
		// Coordinates outside the grid read as 0, the empty tile.
		if (column < 0 || row < 0 || column >= columns || row >= rows)
			return 0;

		return grid[column][row];
	}

	public int getTileWidth() {
		return tileWidth;
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}

	public void setSize(int columns, int rows) {
		// A new grid starts with every cell 0, so the map stays empty until setTile fills it.
		grid = new short[columns][rows];
		this.columns = columns;
		this.rows = rows;
		flags |= 2;
	}

	public void setTile(int column, int row, int index) {
		// The cast keeps only the low 16 bits of index.
		grid[column][row] = (short) index;
	}

	public void setTileset(Image[] tiles, int tileWidth, int tileHeight) {
		this.tiles = tiles;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		flags |= 4;
	}
}
