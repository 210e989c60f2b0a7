/*
 * Timer callback that runs the dock panel's auto-hide check on each tick of its two-second timer.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AutoHideListener implements ActionListener
{
	final DockPanel panel;
	AutoHideListener(DockPanel panel)
	{
		this.panel=panel;
	}

	public void actionPerformed(ActionEvent e)
	{
		panel.autoHideCheck();
	}

}
