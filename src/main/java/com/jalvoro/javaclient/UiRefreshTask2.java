package com.jalvoro.javaclient;

import javax.swing.SwingUtilities;

class UiRefreshTask2 implements Runnable
{
	final MacroDialog owner;
	final MacroDialog frame;
	UiRefreshTask2(MacroDialog owner, MacroDialog frame)
	{
		this.owner = owner;
		this.frame = frame;
	}

	public void run()
	{
		SwingUtilities.updateComponentTreeUI(owner.macroTable);
		SwingUtilities.updateComponentTreeUI(frame);
	}
}
