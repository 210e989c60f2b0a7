package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LayoutSelectionListener implements ActionListener
{
	final OnScreenKeyboard owner;

	LayoutSelectionListener(OnScreenKeyboard owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e)
	{
		int index = this.owner.keyboardPanel.layoutCombo.getSelectedIndex();
		int width=423;
		// Index 1 selects the wide layout. Every other index, including -1 for no selection, uses
		// the normal widths, and the current compact state picks between each pair.
		if( index == 1)
		{
			width = owner.compact?owner.widthWideAlt:owner.widthWide;
			owner.wide=true;
		}
		else
		{
			width = owner.compact?owner.widthNormalWide:owner.widthNormal;			
			owner.wide=false;
		}
		owner.setSize(width, owner.height);
		owner.keyboardPanel.requestFocus();
	}
}
