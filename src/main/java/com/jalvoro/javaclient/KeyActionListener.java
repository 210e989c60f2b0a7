/*
 * Each action event resends the soft keyboard's most recent key event to dispatchKey as type 2,
 * with its code, char and location, flagged true.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KeyActionListener
	implements ActionListener
{
	final SoftKeyboard keyboard;

	KeyActionListener(SoftKeyboard canvas)
	{
		this.keyboard = canvas;
	}

	public void actionPerformed(ActionEvent e)
	{
		this.keyboard.dispatchKey(2, 
			this.keyboard.lastKeyEvent.getKeyCode(), 
			this.keyboard.lastKeyEvent.getKeyChar(), 
			this.keyboard.lastKeyEvent.getKeyLocation(), true);
	}
}
