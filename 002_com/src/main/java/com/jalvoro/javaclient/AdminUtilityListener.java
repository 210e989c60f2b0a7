/*
 * Passes each action event from the button it is attached to straight to
 * ServerListWindow.onAdminUtilityClicked, keeping no state of its own.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdminUtilityListener implements ActionListener
{
	final ServerListWindow window;
	
	AdminUtilityListener(ServerListWindow window)
	{
		this.window = window;		
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		window.onAdminUtilityClicked(evt);		
	}
	
}
