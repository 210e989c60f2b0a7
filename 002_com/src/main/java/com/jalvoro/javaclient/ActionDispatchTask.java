/*
 * Runs one toolbar command for HotkeyManager: dispatchAction posts it to the Swing event thread,
 * and run maps the action index to a command string that is passed to the session toolbar's
 * handleAction.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;

/**
 * runnable run out-of-band keyboard action
 *
 */
class ActionDispatchTask implements Runnable {
	final int actionIndex;
	final HotkeyManager owner;

	ActionDispatchTask(HotkeyManager owner, int actionIndex) {
		this.owner = owner;
		this.actionIndex = actionIndex;
	}

	@Override
	public void run() {
		ViewerToolbar toolbar =  owner.session.getToolbar();
		switch (actionIndex) {
			case 0:
				toolbar.handleAction(new ActionEvent(this, 0, "Exit"));
				return;
			case 1:
				toolbar.handleAction(new ActionEvent(this, 0, "Settings"));
				return;
			case 2:
				toolbar.handleAction(new ActionEvent(this, 0, "ToggleOsd"));
				return;
			case 3:
				toolbar.handleAction(new ActionEvent(this, 0, "CaliMouse"));
				return;
			case 4:
				toolbar.handleAction(new ActionEvent(this, 0, "AUTO_SYNC"));
				return;
			case 5:
				ActionEvent e;
				// On the first use of index 5, toggleState is seeded from the store's cursor mode.
				// The first press picks cursorNames[1] when that mode is 2 and cursorNames[2]
				// otherwise; later presses alternate between the two.
				if (owner.toggleState == -1) {
					if (AppContext.getInstance().getStore().getCursorMode() == 2) {
						owner.toggleState = 1;
					} else {
						owner.toggleState = 0;
					}
				}
				if (owner.toggleState == 0) {
					e = new ActionEvent(this, 0, ViewerToolbar.cursorNames[2]);
					owner.toggleState = 1;
				} else {
					owner.toggleState = 0;
					e = new ActionEvent(this, 0, ViewerToolbar.cursorNames[1]);
				}
				toolbar.handleAction(e);
				return;
			// Any other index, negative ones included, is ignored.
			default:
				return;
		}
	}
}
