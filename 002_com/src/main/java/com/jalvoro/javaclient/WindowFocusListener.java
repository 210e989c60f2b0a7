package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Locale;

class WindowFocusListener extends WindowAdapter
{
	final OnScreenKeyboard owner;
	
	WindowFocusListener(OnScreenKeyboard owner)
	{
		this.owner = owner;
	}

	public void windowActivated(WindowEvent e)
	{
		// On activation, the dialog's input method follows the owner frame's locale when the two
		// differ.
		Locale newLocale = this.owner.owner.getInputContext().getLocale();
		if( !this.owner.getInputContext().getLocale().equals(newLocale) )
			this.owner.getInputContext().selectInputMethod(newLocale);
		
	}
	
	public void windowDeactivated(WindowEvent e)
	{
		WindowListener[] listeners = this.owner.owner.getWindowListeners();
		if( listeners != null && listeners.length>0 )
		{
			// Deactivation is forwarded only to the owner's first registered window listener.
			listeners[0].windowDeactivated(e);
		}
	} 

}
