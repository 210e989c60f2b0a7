package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener4 extends WindowAdapter
{
	final OnScreenKeyboard owner;
	
	WindowCloseListener4(OnScreenKeyboard owner)
	{
		this.owner = owner;
	}

	public void windowClosing(WindowEvent e)
	{
		// Keys are released before hiding so none stays held down.
		owner.keyboardPanel.releaseKeys();
		owner.setVisible(false);
	} 

}
