/*
 * Attached to the collapsed arrow icon, so moving the mouse onto it brings back the full panel
 * through restoreDocked.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RestoreOnHoverListener extends MouseAdapter{
	final DockPanel panel;
	RestoreOnHoverListener(DockPanel panel)
	{
		this.panel=panel;
	}

	@Override
	public void mouseEntered(MouseEvent e){
		// restore but auto hide later
		panel.restoreDocked();
	}
}
