/*
 * Carries a component, a playback code and a key list onto a new thread, so
 * HotkeyManager.sendKeys, which sleeps between strokes, runs off the caller's thread.
 */
package com.jalvoro.javaclient;

import java.awt.Component;
import java.util.Vector;

class HotkeyDispatchTask implements Runnable {
	final Component component;
	final int keyCode;
	final Vector keys;
	final HotkeyManager owner;

	HotkeyDispatchTask(HotkeyManager owner, Component component, int keyCode, Vector keys) {
		this.owner = owner;
		this.component = component;
		this.keyCode = keyCode;
		this.keys = keys;
	}

	@Override
	public void run() {
		owner.sendKeys(component, keyCode, keys);
	}
}
