package com.jalvoro.javaclient;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

class ButtonMouseAdapter extends MouseAdapter
{
	final DockPanel panel;
	/**
	 * Attached only to hoverable tool buttons, so hovering them counts as hovering the dock.
	 */
	ButtonMouseAdapter(DockPanel panel)
	{
		this.panel=panel;
	}
	
	/**
	 * Handle mouse clicks on a tool button.
	 * We need to check right click here
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		super.mouseClicked(e);
		int modifier= e.getModifiers();
		if(e.getSource() instanceof JButton)
		{
			// Only the right button opens the popup; left clicks are left to the button's own
			// action listener.
			boolean evtFromTool=(modifier & InputEvent.BUTTON3_MASK)>0;
			if(!evtFromTool)
				return;
			JButton pin=(JButton)e.getSource();
			// show popup menu
			panel.onToolButtonPopup(pin);
		}
	}
	/**
	 * When the mouse enters the button, stop the target from fading, if
	 * translucency is enabled and the button was faded.
	 */
	@Override
	public void mouseEntered(MouseEvent e)
	{
		// Forwarded to the panel so moving onto a button pauses the auto-hide timer and cancels
		// fading.
		panel.self.mouseEntered(e);
		super.mouseEntered(e);
	}
	
	/**
	 * When the mouse exits the button, start the target fading, if
	 * translucency is set.
	 */
	@Override
	public void mouseExited(MouseEvent e)
	{
		panel.self.mouseExited(e);
		super.mouseExited(e);
	}
}
