/*
 * Mouse listener for the server table that calls onTableDoubleClick only when the click count is
 * exactly two; other clicks do nothing.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DoubleClickListener extends MouseAdapter
{
	final ClientFrame frame;
	
	DoubleClickListener(ClientFrame frame)
	{
		super();
		this.frame = frame;		
	}

	public void mouseClicked(MouseEvent evt)
	{
		if (evt.getClickCount() == 2)
		{
			frame.onTableDoubleClick();
			return;						
		}
	}
	
}
