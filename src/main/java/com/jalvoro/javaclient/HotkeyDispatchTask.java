/*
 * Carries a component, a playback mode and a key list so that HotkeyManager.sendKeys can replay
 * them on another thread. The value stored as activeIndex becomes the mode argument of sendKeys.
 */
package com.jalvoro.javaclient;

import java.awt.Component;
import java.util.Vector;

class HotkeyDispatchTask
	implements Runnable
{
	final Component component;
	final int activeIndex;
	final Vector entries;
	final HotkeyManager owner;

	HotkeyDispatchTask(HotkeyManager manager, Component component, int activeIndex, Vector entries)
	{
		this.owner = manager;
		this.component = component;
		this.activeIndex = activeIndex;
		this.entries = entries;
	}

	public void run()
	{
		this.owner.sendKeys(this.component, this.activeIndex, this.entries);
	}
}
