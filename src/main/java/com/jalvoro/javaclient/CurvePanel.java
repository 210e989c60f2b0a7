/*
 * Swing panel that edits channel 0 of a CurveController with the mouse and renders into an
 * off-screen image, which paint copies to the screen. setRange must run first: it creates the
 * image and registers the mouse handlers, and redraw does nothing before it. Press, drag and
 * release become EDIT_BEGIN, EDIT_CHANGE and EDIT_FINALIZE. Release, setPoints, resetCurve and
 * setMaxLevel pass the new table to the listener: the full table when channel is 255, the coarse
 * one otherwise.
 */
package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class CurvePanel extends JPanel implements MouseListener,
		MouseMotionListener {
	BufferedImage image = null;
	Graphics graphics = null;
	Graphics2D graphics2D;
	int curveWidth = 255;
	int curveHeight = 255;
	int imageWidth;
	int imageHeight;
	CurveController controller = new CurveController();
	CurveListener listener = null;
	/**
	 * Set by setMaxLevel and only used to choose the table sent to the listener; the controller
	 * channel edited is 0 in every call here.
	 */
	int channel;
	int leftMargin;
	int topMargin;
	int bottomMargin;

	public void setListener(CurveListener listener) {
		this.listener = listener;
	}

	public void setMaxLevel(int channel) {
		this.channel = channel;
		if (listener != null) {
			if (this.channel == 255) {
				listener.onTableChanged(controller.getTable(0));
			} else {
				listener.onCoarseChanged(controller.getCoarseTable(0));
			}
		}
	}

	public void setRange(int width, int height) {
		this.curveWidth = width;
		this.curveHeight = height;

		leftMargin = 10;
		topMargin = 0;
		bottomMargin = 10;
		// The margins plus one pixel let the right and bottom edges fit: 255 gives a 266x266
		// image.
		imageWidth = curveWidth + leftMargin + 1;
		imageHeight = curveHeight + topMargin + 1 + bottomMargin;
		image = new BufferedImage(imageWidth, imageHeight,
				BufferedImage.TYPE_INT_RGB);
		if (image == null) {
			return;
		}
		graphics = image.getGraphics();
		graphics2D = (Graphics2D) graphics;
		addMouseListener(this);
		addMouseMotionListener(this);
		this.setSize(imageWidth, imageHeight);
	}

	public void drawGrid() {
		graphics2D.setColor(Color.gray);
		graphics2D.drawRect(leftMargin, topMargin, curveWidth, curveHeight);

		// Quarter lines use integer division, so with 255 they fall at 63, 126 and 189.
		for (int i = 1; i < 4; ++i) {
			graphics2D.drawLine(leftMargin, topMargin + (curveHeight / 4) * i,
					leftMargin + (curveWidth), 
					topMargin + (curveHeight / 4) * i);
		}

		for (int i = 1; i < 4; ++i) {
			graphics2D.drawLine(leftMargin + (curveWidth / 4) * i, topMargin,
					leftMargin + (curveWidth / 4) * i, topMargin + curveHeight);
		}

		// Gray ramps, one in the left margin running dark at the bottom and one under the curve,
		// each in 256 steps whatever the curve size.
		for (int i = 0; i < 256; ++i) {
			graphics2D.setColor(new Color(i, i, i));
			graphics2D.drawLine(0, curveHeight - i - topMargin,
					leftMargin - 1, curveHeight - i - topMargin);

			graphics2D.drawLine(leftMargin + i, curveHeight + 1, leftMargin + i,
					curveHeight + bottomMargin);
		}

	}

	private void invertValues(char ysrc[], char ydest[]) {
		for (int i = 0; i < ysrc.length; ++i) {
			// Turns a table value into a row counted from the top, e.g. 255 with height 255 gives
			// row 0.
			ydest[i] = (char) (curveHeight - ysrc[i]);
		}
	}

	private void clearBackground() {
		if (graphics2D == null) {
			return;
		}

		graphics2D.setColor(Color.black);
		// Only the area right of the left margin is filled; drawGrid repaints the left ramp
		// afterwards.
		graphics2D.fillRect(leftMargin, topMargin, imageWidth, imageHeight);

		graphics2D.setColor(Color.white);
		graphics2D.fillRect(leftMargin, topMargin, imageWidth, imageHeight);
	}

	public void setPoints(int channel, int points[][]) {
		controller.setPoints(channel, points);
		redraw();

		if (listener != null) {
			if (this.channel == 255) {
				listener.onTableChanged(controller.getTable(0));
			} else {
				listener.onCoarseChanged(controller.getCoarseTable(0));
			}
		}
	}

	private void updateCoordinates(MouseEvent evt) {
		int curveX = evt.getX() - leftMargin;
		// y is measured upward from row 255 plus topMargin; only negative values are clamped.
		int curveY = (255 - evt.getY() + topMargin);

		if (curveX < 0) {
			curveX = 0;
		}
		if (curveY < 0) {
			curveY = 0;
		}

		drawLabel("x: " + curveX + " y: " + curveY);
	}

	public void drawLabel(String label) {
		Rectangle r = new Rectangle(3 + leftMargin, 3 + topMargin, 70, 17);

		graphics2D.setColor(Color.black);
		graphics2D.drawRect((int) r.getX(), (int) r.getY(),
				(int) r.getWidth(), (int) r.getHeight());

		graphics2D.setColor(Color.lightGray);
		graphics2D.fillRect((int) r.getX(), (int) r.getY(),
				(int) r.getWidth(), (int) r.getHeight());

		if (label != null) {
			graphics2D.setColor(Color.black);
			graphics2D.drawString(label, 6 + leftMargin, 15 + topMargin);
		}

		repaint();
	}

	public void redraw() {
		if (graphics2D == null) {
			return;
		}

		clearBackground();
		drawGrid();

		graphics2D.setColor(Color.black);

		char tmp[] = controller.getTable(0);
		char newtmp[] = new char[tmp.length];
		invertValues(tmp, newtmp);

		for (int i = 0; i < newtmp.length; ++i) {
			// The first segment runs from the bottom-left corner to the first value; after that
			// each table index is one pixel to the right.
			if (i == 0) {
				graphics2D.drawLine(leftMargin, topMargin + curveHeight,
						leftMargin + (i), topMargin + newtmp[i]);
			} else {
				graphics2D.drawLine(leftMargin + (i - 1), topMargin + newtmp[i
						- 1], leftMargin + (i), topMargin + newtmp[i]);
			}
		}

		drawControlPoints(newtmp);

		repaint();
	}

	public void drawControlPoints(char y[]) {
		graphics2D.setColor(Color.black);

		int[][] points = controller.getPoints(0);

		// Only slots 1 to 15 get a marker, so the end slots 0 and 16 are never marked.
		for (int i = 1; i < 16; i++) {
			if (points[i][0] != -1) {
				graphics2D.fillRect(leftMargin + points[i][0] - 1,
						topMargin + curveHeight - points[i][1] - 1, 4, 4);
			}
		}
	}

	public void resetCurve() {
		controller.resetChannel(0);
		redraw();

		if (listener != null) {
			if (channel == 255) {
				listener.onTableChanged(controller.getTable(0));
			} else {
				listener.onCoarseChanged(controller.getCoarseTable(0));
			}
		}
	}

	@Override
	public void paint(Graphics g) {
		if (null != image)
		synchronized (image) {
			g.drawImage(image, 0, 0, null);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// EDIT_END changes no points; this only refreshes the picture.
		controller.applyEdit(0, CurveController.EDIT_END, e.getX(), e.getY());
		redraw();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1) {
			return;
		}

		// Coordinates are shifted into curve space; the controller clamps them and flips y.
		controller.applyEdit(0, CurveController.EDIT_BEGIN, e.getX() - leftMargin,
				e.getY() - topMargin);

		redraw();

	}

	public CurveController getModel() {
		return controller;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1) {
			return;
		}

		controller.applyEdit(0, CurveController.EDIT_FINALIZE, e.getX() - leftMargin,
				e.getY() - topMargin);
		redraw();

		updateCoordinates(e);

		if (listener != null) {
			if (channel == 255) {
				listener.onTableChanged(controller.getTable(0));
			} else {
				listener.onCoarseChanged(controller.getCoarseTable(0));
			}
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// No button check here: the controller ignores changes while no point is selected.
		controller.applyEdit(0, CurveController.EDIT_CHANGE, e.getX() - leftMargin,
				e.getY() - topMargin);

		redraw();

		updateCoordinates(e);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		updateCoordinates(e);
	}

}
