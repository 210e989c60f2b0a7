package com.jalvoro.javaclient;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Forwards key presses and releases to the macro dialog's handleKeyEvent only while that dialog's
 * editMode is 1; typed events are ignored.
 */
class ModeOneKeyListener implements KeyListener
{
	final MacroDialog frame;
	ModeOneKeyListener(MacroDialog frame)
	{
		this.frame = frame;
	}

	public void keyPressed(KeyEvent e)
	{
		if (e.getSource() != this && frame.editMode==1)
		{
			frame.handleKeyEvent(e);
		}
    }

    public void keyReleased(KeyEvent e)
    {
		if (e.getSource() != this && frame.editMode==1)
		{
			frame.handleKeyEvent(e);
		}
    }

    public void keyTyped(KeyEvent e)
    {
    }
}
