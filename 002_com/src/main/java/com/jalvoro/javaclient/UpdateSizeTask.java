/*
 * Queued on the event thread to rerun updateSize with null, which reuses the stored size.
 */
package com.jalvoro.javaclient;

import java.awt.Dimension;

class UpdateSizeTask implements Runnable
{
	final DockPanel panel;
	UpdateSizeTask(DockPanel panel)
	{
		this.panel=panel;
	}

	public void run()
	{
		panel.updateSize((Dimension) null);
	}

}
