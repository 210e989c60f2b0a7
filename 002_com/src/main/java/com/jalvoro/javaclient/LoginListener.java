/*
 * Passes each Login button action event straight to ServerListWindow.onLoginClicked, keeping no
 * state.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LoginListener implements ActionListener
{
	final ServerListWindow window;
	
	LoginListener(ServerListWindow window)
	{
		this.window = window;		
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		window.onLoginClicked(evt);		
	}
	
}
