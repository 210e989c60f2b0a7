/*
 * Handles the dock button: flips the panel's pinned flag, re-translates both tooltips and shows
 * the undock icon with the auto-hide tip when pinned, or the dock icon otherwise. Unless the panel
 * is floating and unhovered, it then stops the timer when pinned and resumes it when not.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PinToggleListener implements ActionListener
{
	final DockPanel panel;
	PinToggleListener(DockPanel panel)
	{
		this.panel=panel;
	}

	public void actionPerformed(ActionEvent e)
	{
		panel.pinned=!panel.pinned;
		panel.alwaysOnTopTip= Translator.getInstance().translate(panel.alwaysOnTopLabel);
		panel.autoHideTip=Translator.getInstance().translate(panel.autoHideLabel);
		// update tooltip and icon
		if(panel.pinned)
		{
			panel.dockButton.setIcon(panel.undockIcon);
			panel.dockButton.setToolTipText(panel.autoHideTip);
		} else
		{
			panel.dockButton.setIcon(panel.dockIcon);
			panel.dockButton.setToolTipText(panel.alwaysOnTopTip);
		}
		if(!(panel.mode== 4 && !panel.hovered))
		{
			panel.setTimerPaused(panel.pinned);
		}
	}

}
