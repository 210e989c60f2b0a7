/*
 * Passes each Logout button action event straight to ServerListWindow.onLogoutClicked, keeping no
 * state.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LogoutListener implements ActionListener
{
	final ServerListWindow window;
	
	LogoutListener(ServerListWindow window)
	{
		this.window = window;		
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		window.onLogoutClicked(evt);		
	}
	
}
