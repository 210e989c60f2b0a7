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

public class TerminalRenderer extends ImagePanel implements ActionListener {
	public static int cellWidth = 8;
	public static int cellHeight = 20;

	BufferedImage image;

	public static int ATTR_OVERLAY = 32;
	public static int ATTR_HIGHLIGHT = 128;

	public static int STATE_ONE = 1;
	public static int STATE_FOUR = 4;

	public TerminalRenderer(int state) {
		super(state);
	}

	public static int bitmapWidth = cellWidth;
	public static int bitmapHeight = 6;

	Graphics2D screenGraphics = null;
	Font fontCourier = new Font("MONOSPACED", Font.PLAIN, 13);

	BufferedImage onPixel;
	BufferedImage offPixel;
	BufferedImage fontLine;

	int cursorPositionX;
	int cursorPositionY;

	Timer blinkTimer;
	boolean highlightFrame;
	int actualWidth;
	int actualHeight;

	Color[] colorTable = {Color.black, Color.blue, Color.green,
			Color.cyan, Color.red, Color.magenta, new Color(128, 64, 0),
			new Color(212, 208, 200), new Color(88, 88, 88),
			new Color(159, 159, 255), new Color(159, 255, 159),
			new Color(193, 255, 255), new Color(255, 159, 159),
			new Color(255, 193, 255), Color.yellow, Color.white};
	Color foreColor = this.colorTable[15];
	Color offColor = this.colorTable[0];

	Map saved = new LinkedHashMap();
	String[] right = new String[24];
	byte[][] left = new byte[24][];

	boolean freeze = false;

	private ViewRenderer blitShadow;

	@Override
	void setOpacity(float opacity) {
		this.opacity = 1.0F;
	}

	@Override
	public BufferedImage getImage() {
		return image;
	}

	public void attach(ViewRenderer tft) {
		super.ensureImage(false);

		blitShadow = tft;

		this.onPixel = new BufferedImage(bitmapWidth, bitmapHeight,
				BufferedImage.TYPE_INT_RGB);
		this.offPixel = new BufferedImage(bitmapWidth, bitmapHeight,
				BufferedImage.TYPE_INT_RGB);

		this.image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);

		screenGraphics = this.image.createGraphics();
		screenGraphics.setFont(fontCourier);

		Graphics2D g = this.onPixel.createGraphics();
		g.setColor(foreColor);
		g.fillRect(0, 0, bitmapWidth, bitmapHeight);
		g.dispose();

		g = this.offPixel.createGraphics();
		g.setColor(offColor);
		g.fillRect(0, 0, bitmapWidth, bitmapHeight);
		g.dispose();

		cursorPositionX = cursorPositionY = -1;

		blinkTimer = new Timer(600, this);
		blinkTimer.start();
		highlightFrame = false;

		actualWidth = actualHeight = 0;

		saved.clear();

		for (int i = 0; i < this.left.length; i++) {
			this.left[i] = new byte[80];
		}
	}

	public void freeze() {
		if (freeze) {
			return;
		}
		AppUtils.clearImage(image);
		freeze = true;
	}

	void clearScreen() {
		cursorPositionX = cursorPositionY = -1;
		saved.clear();

		screenGraphics.setColor(Color.black);
		screenGraphics.fillRect(0, 0, actualWidth, actualHeight);

		freeze = false;
	}

	public int columnToX(int col) {
		actualWidth = col * cellWidth;
		return actualWidth;
	}

	public int rowToY(int row) {
		actualHeight = row * cellHeight + 1;
		return actualHeight;
	}

	public boolean isFrozen() {
		return freeze;
	}

	void drawCell(int x, int y, String c) {
		screenGraphics.setColor(foreColor);
		screenGraphics.fillRect(x, y, cellWidth, cellHeight);

		screenGraphics.setColor(offColor);
		screenGraphics.drawString(c, x, y + 10);
	}

	void drawText(int x, int y, String s, byte[] attr, int pos, int w,
			boolean doFill) {
		if (doFill) {
			screenGraphics.setColor(offColor);
			screenGraphics.fillRect(x, y, actualWidth, cellHeight);
		}

		for (int i = 0, l = s.length(); i < l; i++) {
			screenGraphics.setColor(foreColor);
			screenGraphics.setBackground(offColor);

			String c = s.substring(i, i + 1);

			if (attr != null) {
				int wat = (x + i * cellWidth << 16) | y;
				int exp;
				Integer cur = null;

				if ((attr[pos + i] & ATTR_OVERLAY) != 0) {
					exp = (((int) attr[pos + i]) << 24)
							| (((int) c.toCharArray()[0]) & 0xffff);

					saved.put(new Integer(wat), new Integer(exp));
				} else {
					cur = (Integer) saved.remove(new Integer(wat));

					if ((attr[pos + i] & ATTR_HIGHLIGHT) != 0) {
						drawCell(x + i * cellWidth, y, c);
						continue;
					}
				}
			}

			screenGraphics.drawString(c, x + i * cellWidth, y + 10);
		}
	}

	void refresh() {
		if (blitShadow.isZoomed()) {
			blitShadow.sampleArea(0, 0, 640, 480, true);
		} else {
			blitShadow.repaintAll();
		}
	}

	public synchronized void process(byte[] data, int pos, int length) {
		String line;

		int sequenceID = ((((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff)) & 0xffff);

		switch (sequenceID) {
			case 32256 : // move cursor
				if (this.cursorPositionX != -1 && this.cursorPositionY != -1) {
					this.restoreCell(this.cursorPositionX, this.cursorPositionY);
				}

				this.cursorPositionX = (((int) data[pos + 2]) & 0xff);
				this.cursorPositionY = (((int) data[pos + 3]) & 0xff);
				break;

			case 32257 : // scroll up
				int rY = ((data[pos + 2]) & 0xff) * cellHeight;
				int opWidth = this.getWidth();
				int opHeight = this.getHeight();

				restoreCell(this.cursorPositionX, this.cursorPositionY);

				screenGraphics.drawImage(image, 0, 0, opWidth, opHeight - rY, 0, rY,
						opWidth, opHeight, null);

				screenGraphics.setColor(offColor);
				screenGraphics.fillRect(0, opHeight - rY, actualWidth, rY);
				break;

			case 32258 : // scroll down
				rY = ((data[pos + 2]) & 0xff) * cellHeight;
				opWidth = this.getWidth();
				opHeight = this.getHeight();

				restoreCell(this.cursorPositionX, this.cursorPositionY);

				BufferedImage input = new BufferedImage(opWidth + 1,
						opHeight + 1, BufferedImage.TYPE_INT_RGB);

				((Graphics2D) input.getGraphics()).drawImage(image, 0, 0,
						opWidth, opHeight, 0, 0, opWidth, opHeight, null);

				Graphics2D g = (Graphics2D) screenGraphics.create();
				g.drawImage(input, 0, rY, opWidth, opHeight - rY, 0, 0,
						opWidth, opHeight - rY, null);

				g.setColor(offColor);
				g.fillRect(0, 0, actualWidth, rY);

				g.dispose();
				break;

			default :
				try {
					// verify we can process
					if (length < 2 || sequenceID >= this.right.length
							|| sequenceID >= this.left.length) {
						return;
					}

					int len = (length - 2) / 2;

					line = new String(data, pos + 2, len, "ISO-8859-1");

					StringBuffer sb = new StringBuffer(80);
					sb.append(line);

					for (int l = line.length(); l < 80; l++) {
						sb.append(" "); // pad the line
					}

					right[sequenceID] = sb.toString();

					// Copy to attribute buffer
					System.arraycopy(data, pos + len + 2,
							this.left[sequenceID], 0, 80);

					// Draw text on the specified row (sequenceID * cellHeight)
					drawText(0, sequenceID * cellHeight, line, data, pos
							+ len + 2, len, true);
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
				}
		}

		refresh();
	}

	void drawCharacter(int pos, int d, boolean background, boolean fill,
			Graphics2D g) {
		int value = d >> 24;
		int x = pos >> 16, y = pos & 0xffff;

		if (background) {
			g.setColor(offColor);
			g.setBackground(offColor);
			g.fillRect(x, y, cellWidth, cellHeight);
		} else {
			if (fill) {
				g.setColor(offColor);
				g.fillRect(x, y, cellWidth, cellHeight);
			}

			g.setColor(foreColor);
			g.setBackground(offColor);

			byte[] bi = new byte[1];
			bi[0] = (byte) (d & 0xff);

			g.drawString(new String(bi), x, y + 10);
		}
	}

	void restoreCell(int x, int y) {
		if (x < 0 || y < 0) {
			return;
		}

		screenGraphics.drawImage(this.offPixel, x * cellWidth, y * cellHeight + 10, null);

		if (y >= this.right.length || y >= this.left.length
				|| this.right[y] == null || x >= this.right[y].length()
				|| x >= this.left[y].length) {
			return;
		}

		String c = this.right[y].substring(x, x + 1);

		if ((this.left[y][x] & ATTR_OVERLAY) == 0) {
			drawText(x * cellWidth, y * cellHeight, c, null, 0, 0, false);
		}

		if ((this.left[y][x] & ATTR_HIGHLIGHT) != 0) {
			drawCell(x * cellWidth, y * cellHeight, c);
		}
	}

	void drawHighlight(int x, int y) {
		BufferedImage pixel = this.onPixel;

		if (x >= 0 && y >= 0 && y < this.left.length && x < this.left[y].length
				&& (this.left[y][x] & ATTR_HIGHLIGHT) != 0) {
			pixel = this.offPixel;
		}

		screenGraphics.drawImage(pixel, this.cursorPositionX * cellWidth,
				this.cursorPositionY * cellHeight + 10, null);
	}

	public synchronized void actionPerformed(ActionEvent e) {
		boolean refresh = false;

		if (this.cursorPositionX != -1 && this.cursorPositionY != -1) {
			int x = this.cursorPositionX;
			int y = this.cursorPositionY;

			if (!highlightFrame) {
				restoreCell(x, y);
			} else {
				drawHighlight(x, y);
			}

			refresh = true;
		}

		int len = this.saved.size();
		Iterator it = this.saved.entrySet().iterator();

		for (int i = 0; i < len; i++) {
			Map.Entry p = (Map.Entry) it.next();

			int pos = ((Integer) p.getKey()).intValue();
			int d = ((Integer) p.getValue()).intValue();

			boolean fill = this.highlightFrame ? true : false;
			boolean hl = (((d >> 24) & ATTR_HIGHLIGHT) != 0) ? true : false;

			drawCharacter(pos, d, fill, hl, screenGraphics);

			refresh = true;
		}

		if (refresh) {
			refresh();
		}

		highlightFrame = !highlightFrame;
	}
}
