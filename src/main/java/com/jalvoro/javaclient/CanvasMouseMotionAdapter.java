/*
 * Passes every mouse movement over the soft keyboard to showHoverHighlight, so the highlight
 * follows the pointer; this adapter keeps no state of its own.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class CanvasMouseMotionAdapter extends MouseMotionAdapter
{
	final SoftKeyboard canvas;

	CanvasMouseMotionAdapter(SoftKeyboard canvas)
	{
		this.canvas = canvas;
	}

	public void mouseMoved(MouseEvent event)
	{
		this.canvas.showHoverHighlight(event);
	}
}
