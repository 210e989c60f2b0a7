package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class KeyboardClickListener extends MouseAdapter
{
	final OnScreenKeyboard owner;

	KeyboardClickListener(OnScreenKeyboard owner)
	{
		this.owner = owner;
	}

	/**
	 * Any click on the toggle label flips between the compact and full widths.
	 */
	public void mouseClicked(MouseEvent e)
	{
		this.owner.toggleSize();
	}

}
