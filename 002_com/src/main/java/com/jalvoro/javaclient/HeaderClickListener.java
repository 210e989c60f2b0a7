/*
 * A click anywhere on the table header asks the discovery thread to send a new request. The click
 * is ignored if no thread has been started.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class HeaderClickListener extends MouseAdapter
{
	final ClientFrame frame;
	
	HeaderClickListener(ClientFrame frame)
	{
		super();
		this.frame = frame;		
	}

	public void mouseClicked(MouseEvent evt)
	{
		if (frame.refresher != null)
		{
			frame.refresher.sendRequest();
		}
	}
	
}
