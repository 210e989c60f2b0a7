/*
 * On an action from the sub-layout combo, releases any pressed soft keys, then applies the
 * selected style and after that the language currently selected in layoutCombo.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectionRefreshListener
	implements ActionListener
{
	final SoftKeyboard canvas;

	SelectionRefreshListener(SoftKeyboard canvas)
	{
		this.canvas = canvas;
	}

	public void actionPerformed(ActionEvent e)
	{
		this.canvas.clearPressedKeys();
		int index = this.canvas.subLayoutCombo.getSelectedIndex();

		this.canvas.setLayoutStyle(index);

		index = this.canvas.layoutCombo.getSelectedIndex();

		this.canvas.selectLanguage(index);
	}
}
