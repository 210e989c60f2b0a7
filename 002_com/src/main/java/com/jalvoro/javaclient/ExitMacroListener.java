/*
 * Passes each action event from its button straight to ServerListWindow.onExitMacroClicked,
 * keeping no state.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExitMacroListener implements ActionListener
{
	final ServerListWindow window;
	
	ExitMacroListener(ServerListWindow window)
	{
		this.window = window;		
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		window.onExitMacroClicked(evt);		
	}
	
}
