/*
 * Passes each action event from the button it is attached to straight to
 * ServerListWindow.onChangePasswordClicked, keeping no state of its own.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChangePasswordListener implements ActionListener
{
	final ServerListWindow window;
	
	ChangePasswordListener(ServerListWindow window)
	{
		this.window = window;		
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		window.onChangePasswordClicked(evt);		
	}
	
}
