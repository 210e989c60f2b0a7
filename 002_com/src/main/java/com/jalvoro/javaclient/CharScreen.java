/*
 * Renders a text screen of 24 rows by 80 columns into a 640x480 image from incoming data packets,
 * and blinks a cursor and marked characters. attach must run first: it creates the tiles, the
 * screen image and its Graphics2D, and the per-row attribute arrays, and it starts the 600 ms
 * blink timer. processData decodes each packet as a scroll, a cursor move or a text row, draws it
 * into screenImage, then asks the ScreenRenderer to show it through flushFrame. actionPerformed
 * runs on each timer tick, swaps the cursor tile and redraws every character kept in attributes.
 * Both entry points lock this object because they share g2d, the cursor and the map.
 */
package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Timer;

public class CharScreen extends BaseCanvas implements ActionListener {

	/**
	 * charWidth and charHeight give the cell pitch in pixels. The cursor tile is one cell wide and
	 * 6 pixels tall, and it is drawn 10 pixels below the row top.
	 */
	public static int charWidth = 8, charHeight = 20, bitmapWidth = charWidth, bitmapHeight = 6;

	Graphics2D g2d = null;

	Font font = new Font("MONOSPACED", Font.PLAIN, 13);

	/**
	 * cursorTile is filled with the foreground and normalTile with the background, so drawing one
	 * or the other over a cell shows or hides the cursor.
	 */
	BufferedImage cursorTile, normalTile;

	BufferedImage screenImage;

	/**
	 * Cell coordinates of the cursor; -1 on both means no cursor is shown.
	 */
	int cursorX, cursorY;

	Timer blinkTimer;
	boolean blinkOn;

	/**
	 * Pixel size of the text area, set as a side effect of toPixelX and toPixelY and used to clear
	 * rows and the screen.
	 */
	int areaWidth, areaHeight;

	Color[] palette = new Color[] {

			new Color(0, 0, 0), /* black */

			Color.blue, /* blue */

			Color.green, /* green */

			Color.cyan, /* cyan */

			Color.red, /* red */

			Color.magenta, /* magenta */

			new Color(128, 64, 0), /* brown */

			new Color(212, 208, 200), /* light grey */

			new Color(88, 88, 88), /* dark grey */

			new Color(159, 159, 255), /* light blue */

			new Color(159, 255, 159), /* light green */

			new Color(193, 255, 255), /* light cyan */

			new Color(255, 159, 159), /* light red */

			new Color(255, 193, 255), /* light magenta */

			new Color(255, 255, 0), /* yellow */

			new Color(255, 255, 255), /* white */

	};

	Color foreground = palette[15];
	Color background = palette[0];

	/**
	 * Keys pack a cell's pixel position as (x << 16) | y. Values pack the attribute byte into the
	 * top 8 bits above the character code. Only characters with ATTR_MARK are kept here, and each
	 * timer tick redraws them.
	 */
	Map attributes = new LinkedHashMap();
	/**
	 * Holds the last text of each row, padded to 80 characters, and its attribute bytes;
	 * redrawCell reads both to restore a cell under the cursor.
	 */
	String lines[] = new String[24];
	byte attributeRows[][] = new byte[24][];
	/**
	 * Set by clearScreen so that repeated clears skip the work; resetScreen clears the flag again.
	 */
	boolean blank = false;

	private ScreenRenderer controller;
	/**
	 * Bits of the per-character attribute byte, tested in drawText, redrawCell, drawCursorCell and
	 * the blink pass.
	 */
	public static int ATTR_MARK = 0x20;
	public static int ATTR_HIGHLIGHT = 0x80;
	public static int ATTR_ONE = 0x01;
	public static int ATTR_FOUR = 0x04;

	public CharScreen(int display) {
		super(display);
	}
	
	@Override
	void setZoom(float ratio) {
		// Zoom is pinned to 1 whatever ratio is passed.
		zoom = 1.0F;
	}

	@Override
	public BufferedImage getScreenImage() {
		return screenImage;
	}

	public void attach(ScreenRenderer c) {
		super.setScalable(false);
		controller = c;

		// Cursor tiles and screen buffer
		cursorTile = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_RGB);
		normalTile = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_RGB);
		screenImage = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);

		g2d = screenImage.createGraphics();
		// Font
		g2d.setFont(font);
		Graphics2D cG = cursorTile.createGraphics();
		cG.setColor(foreground);
		cG.fillRect(0, 0, bitmapWidth, bitmapHeight);
		cG.dispose();
		Graphics2D nG = normalTile.createGraphics();
		nG.setColor(background);
		nG.fillRect(0, 0, bitmapWidth, bitmapHeight);
		nG.dispose();
		// There is no cursor until a cursor packet arrives. The timer starts at once, but
		// actionPerformed skips the cursor while both coordinates are -1.
		cursorX = cursorY = -1;
		blinkTimer = new Timer(600, this);
		blinkTimer.start();
		blinkOn = false;
		areaWidth = areaHeight = 0;

		attributes.clear();
		for (int i = 0; i < attributeRows.length; i++) {
			attributeRows[i] = new byte[80];
		}
	}

	public void clearScreen() {
		if (blank) {
			return;
		}

		ThreadUtil.clearImage(screenImage);
		blank = true;
	}

	void resetScreen() {
		cursorX = cursorY = -1;

		attributes.clear();

		g2d.setColor(Color.BLACK);
		g2d.fillRect(0, 0, areaWidth, areaHeight);
		blank = false;
	}

	/**
	 * Returns the pixel width of x columns and records it as areaWidth; for example, 80 columns
	 * give 640.
	 */
	public int toPixelX(int x) {
		areaWidth = x * charWidth;
		return areaWidth;
	}

	/**
	 * Returns the pixel height of h rows plus one pixel and records it as areaHeight; for example,
	 * 24 rows give 481.
	 */
	public int toPixelY(int h) {
		areaHeight = h * charHeight + 1;
		return areaHeight;
	}

	public boolean isBlank() {
		return blank;
	}

	/**
	 * Draws a highlighted character in reverse: it fills the cell with the foreground, then draws
	 * the glyph in the background colour on a baseline 10 pixels below y.
	 */
	void drawChar(int x, int y, String chStr) {
		g2d.setColor(foreground);
		g2d.fillRect(x, y, charWidth, charHeight);
		g2d.setColor(background);
		g2d.drawString(chStr, x, y + 10);
	}

	/**
	 * Draws str one character per cell, starting at pixel x, y, and optionally clears the row
	 * first. attr[ofs + i] is the attribute of character i. Marked characters are recorded in
	 * attributes for the blink timer and then drawn normally. Highlighted unmarked ones are drawn
	 * reversed. Any other unmarked character drops its stale map entry and is drawn normally.
	 */
	void drawText(int x, int y, String str, byte[] attr, int ofs, int len, boolean bkground) {

		if (bkground) {
			g2d.setColor(background);
			g2d.fillRect(x, y, areaWidth, charHeight);

		}

		int l = str.length();

		for (int i = 0; i < l; i++) {
			g2d.setColor(foreground);
			g2d.setBackground(background);

			String substr = str.substring(i, i + 1);

			if (attr != null) {
				// The key packs the cell's pixel position; for example, column 2 at y 40 gives (16
				// << 16) | 40.
				Integer key = new Integer((x + i * charWidth << 16) | y);
				if ((attr[ofs + i] & ATTR_MARK) != 0) {
					Integer val = new Integer((((int) attr[ofs + i]) << 24)
							| (substr.toCharArray()[0] & 0xFFFF));

					attributes.put(key, val);
				} else {
					Integer val = (Integer) attributes.remove(key);

					if ((attr[ofs + i] & ATTR_HIGHLIGHT) != 0) {
						drawChar((x) + i * charWidth, y, substr);
						continue;
					}
				}
				
			}
			
			g2d.drawString(substr, x + i * charWidth, y + 10);
		}
		
	}

	/**
	 * When the renderer is scaled, the whole 640x480 area is marked dirty; otherwise the panel is
	 * simply repainted.
	 */
	void flushFrame() {
		if (controller.isScaled()) {
			/* total refresh has to be done */

			controller.addDirtyRegion(0, 0, 640, 480, true);
		} else {
			controller.repaintPanel();
		}
	}

	public synchronized void processData(byte[] buffer, int offset, int size) {

		// The first two bytes, read big-endian, give either a command code or the row number of a
		// text line.
		int dataLine = (((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF)) & 0xFFFF;

		if (dataLine == 32257) { /* scrolling up */
			// The third byte is a row count, and multiplying it by charHeight gives the shift in
			// pixels; for example, 2 rows shift 40 pixels.
			int ofs = (((int) buffer[offset + 2]) & 0xFF) * charHeight;

			int width = this.getWidth();
			int height = this.getHeight();

			redrawCell(cursorX, cursorY); /*
									 * remove cursor, or it will be left on
									 * screenImage
									 */

			g2d.drawImage(screenImage, 0, 0, width, height - ofs, 0, ofs, width, height, null);
			// The rows uncovered at the bottom are filled with the background.
			g2d.setColor(background);
			g2d.fillRect(0, height - ofs, areaWidth, ofs);
		} else if (dataLine == 32258) { /* scrolling down */

			int ofs = (((int) buffer[offset + 2]) & 0xFF) * charHeight;

			int width = this.getWidth();
			int height = this.getHeight();

			redrawCell(cursorX, cursorY); /*
									 * remove cursor, or it will be left on
									 * screenImage
									 */

			/*
			 * Copy through a temporary image to avoid drawing the image
			 * onto itself.
			 */
			BufferedImage temp = new BufferedImage(width + 1, height + 1, BufferedImage.TYPE_INT_RGB);
			temp.getGraphics().drawImage(screenImage, 0, 0, width, height, 0, 0, width, height, null);

			Graphics2D refG2d = (Graphics2D) g2d.create();
			refG2d.drawImage(temp, 0, ofs, width, height - ofs, 0, 0, width, height - ofs, null);

			refG2d.setColor(background);
			refG2d.fillRect(0, 0, areaWidth, ofs);

			refG2d.dispose();
		} else if (dataLine == 32256) { /* cursor x y */
			/* Clear current cursor */
			if (cursorX != -1 && cursorY != -1) {
				redrawCell(cursorX, cursorY);
			}

			// Bytes three and four give the new cursor column and row. The old cell was restored
			// first, so no stale cursor is left behind.
			cursorX = (((int) buffer[offset + 2]) & 0xFF);
			cursorY = (((int) buffer[offset + 3]) & 0xFF);
		} else { /* one line */
			try {
				// Packets too short for a header, and rows at or beyond 24, are dropped with no
				// repaint.
				if (size < 2 || dataLine >= lines.length) {
					return;
				}

				// After the header, the payload holds len characters followed by len attribute
				// bytes; for example, size 162 gives 80 of each.
				int len = (size - 2) / 2;

				String str = new String(buffer, offset + 2, len, "ISO-8859-1");

				StringBuffer line = new StringBuffer(80);
				line.append(str);
				// Padding to 80 lets redrawCell take a character at any column.
				for (int i = str.length(); i < 80; i++) {
					line.append(" ");
				}
				lines[dataLine] = line.toString();

				// The row's attributes are zeroed, then refilled from the packet with at most 80
				// bytes.
				ThreadUtil.fillBytes(attributeRows[dataLine], 0, 80, 0);
				System.arraycopy(buffer, offset + len + 2, attributeRows[dataLine], 0,
						Math.min(len, attributeRows[dataLine].length));

				// The row is drawn at y = row * charHeight, with the background first cleared
				// across the full area width.
				drawText(0, dataLine * (charHeight), str, buffer,
						offset + len + 2, len, true);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		flushFrame();
	}

	/* Repaint a cell specified */
	void drawCell(int key, int val, boolean reverse1, boolean reverse2,
			Graphics2D g2d) {

		// Unpacks a map entry: the attribute comes from the high byte and the pixel position from
		// the key. In the reverse1 phase the cell is blanked. Otherwise, highlighted cells get a
		// background fill before the glyph is drawn in the foreground.
		int attr = (int) (val >> 24);

		int cx = key >> 16, cy = key & 0xFFFF;

		if (reverse1) {
			g2d.setColor(background);
			g2d.setBackground(background);
			g2d.fillRect(cx, cy, charWidth, charHeight);
		} else {

			if (reverse2) {
				g2d.setColor(background);
				g2d.fillRect(cx, cy, charWidth, charHeight);
			}

			g2d.setColor(foreground);
			g2d.setBackground(background);
			byte ch[] = new byte[1];
			ch[0] = (byte) (val & 0xFF);
			g2d.drawString(new String(ch), cx, cy + 10);
		}
	}

	/* Normal repaint the cells of the cursor row and col */
	void redrawCell(int x, int y) {
		// Restores a cell to its text without the cursor. It skips cells outside the grid and rows
		// not yet received, then covers the cursor strip with normalTile. Unmarked characters are
		// redrawn as text, and highlighted ones are drawn reversed; marked ones are left to the
		// blink pass.
		if (!isCellInRange(x, y) || lines[y] == null || x >= lines[y].length()) {
			return;
		}

		g2d.drawImage(normalTile, x * charWidth, y * charHeight + 10, null);
		String chStr = lines[y].substring(x, x + 1);

		if ((attributeRows[y][x] & ATTR_MARK) == 0) {
			drawText(x * charWidth, y * charHeight, chStr, null, 0, 0, false);
		}

		if ((attributeRows[y][x] & ATTR_HIGHLIGHT) != 0) {
			drawChar(x * charWidth, y * charHeight, chStr);
		}

	}

	private boolean isCellInRange(int x, int y) {
		return x >= 0 && y >= 0 && y < attributeRows.length
				&& attributeRows[y] != null && x < attributeRows[y].length;
	}

	/* Specially repaint the cell the cursor is on */
	void drawCursorCell(int x, int y) {
		BufferedImage image = cursorTile;
		// A highlighted cell already has a foreground-coloured fill, so for it the cursor shows as
		// a background-coloured bar instead.
		if (isCellInRange(x, y) && (attributeRows[y][x] & ATTR_HIGHLIGHT) != 0) {
			image = normalTile;
		}

		g2d.drawImage(image, cursorX * charWidth, cursorY * charHeight + 10,
				null);
	}

	/**
	 * Each 600 ms tick alternates between two phases. With blinkOn false, the cursor cell is
	 * restored and marked characters are drawn. With blinkOn true, the cursor tile is drawn and
	 * marked characters are blanked. A frame is flushed only if something was drawn.
	 */
	public synchronized void actionPerformed(ActionEvent e) {
		boolean updated = false;

		if (cursorX != -1 && cursorY != -1) {
			if (!blinkOn) {
				redrawCell(cursorX, cursorY);
			} else {
				drawCursorCell(cursorX, cursorY);
			}

			updated = true;
		}

		int size = attributes.size();

		Iterator it = attributes.entrySet().iterator();
		// The loop runs a count taken before it starts. processData, which changes the map, cannot
		// run meanwhile because both methods hold this lock.
		for (int i = 0; i < size; i++) {
			Map.Entry pairs = (Map.Entry) it.next();

			Integer key = (Integer) pairs.getKey();
			int val = (Integer) pairs.getValue();

			drawCell(key, (Integer) val, blinkOn, ((val >> 24) & ATTR_HIGHLIGHT) != 0, g2d);

			updated = true;
		}

		if (updated) {
			flushFrame();
		}

		blinkOn = !blinkOn;
	}

}
