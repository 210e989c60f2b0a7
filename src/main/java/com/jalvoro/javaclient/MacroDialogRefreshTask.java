package com.jalvoro.javaclient;

import javax.swing.SwingUtilities;

/**
 * Runnable that reapplies the current look and feel to the owner's macro table and then to the
 * whole frame through SwingUtilities.updateComponentTreeUI.
 */
class MacroDialogRefreshTask implements Runnable
{
	final MacroDialog owner;
	final MacroDialog frame;
	MacroDialogRefreshTask(MacroDialog owner, MacroDialog frame)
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
