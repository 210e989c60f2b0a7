/*
 * Forwards mouse events on the soft keyboard to it: press and release both go to handleMousePress,
 * with true for press and false for release, and leaving hides the hover highlight. Entering,
 * pressing and releasing also ask the owner frame for focus.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CanvasMouseAdapter extends MouseAdapter
{
	final SoftKeyboard canvas;

	CanvasMouseAdapter(SoftKeyboard canvas)
	{
		this.canvas = canvas;
	}

	public void mouseEntered(MouseEvent e)
	{
		e.consume();
		this.canvas.ownerFrame.requestFocusInWindow();
	}

	public void mousePressed(MouseEvent e) {
		this.canvas.handleMousePress(e, true);
		this.canvas.ownerFrame.requestFocusInWindow();
	}

	public void mouseExited(MouseEvent arg0) {
		this.canvas.hideHoverHighlight(arg0);
	}

	public void mouseReleased(MouseEvent e) {
		this.canvas.handleMousePress(e, false);
		this.canvas.ownerFrame.requestFocusInWindow();
	}
}
