/*
 * An action whose actionPerformed does nothing; the keyboard reference it stores is never read.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NoOpAction extends AbstractAction
{
	final SoftKeyboard canvas;

	NoOpAction(SoftKeyboard canvas)
	{
		this.canvas = canvas;
	}

	public void actionPerformed(ActionEvent e)
	{
	}
}
