/*
 * Passes each action event from its button straight to ServerListWindow.onRemoteViewClicked,
 * keeping no state.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoteViewListener implements ActionListener
{
	final ServerListWindow window;
	
	RemoteViewListener(ServerListWindow window)
	{
		this.window = window;		
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		window.onRemoteViewClicked(evt);		
	}
	
}
