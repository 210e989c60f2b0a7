/*
 * When the layout combo box fires an action, reads its selected index and hands it to
 * selectLanguage on the soft keyboard.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComboSelectionListener
	implements ActionListener
{
	final SoftKeyboard canvas;

	ComboSelectionListener(SoftKeyboard canvas)
	{
		this.canvas = canvas;
	}

	public void actionPerformed(ActionEvent e)
	{
		int selectedIndex = this.canvas.layoutCombo.getSelectedIndex();
		this.canvas.selectLanguage(selectedIndex);
	}
}
