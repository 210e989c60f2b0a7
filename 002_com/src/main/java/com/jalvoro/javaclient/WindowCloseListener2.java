/*
 * Sends every window-closing event to the frame's shutdown, which saves the position and exits.
 */
package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener2 extends WindowAdapter
{
	final ClientFrame frame;
	
	WindowCloseListener2(ClientFrame frame)
	{
		super();
		this.frame = frame;		
	}
	
	public void windowClosing(WindowEvent evt)
	{
		frame.shutdown();
	}
	
}
