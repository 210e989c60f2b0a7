/*
 * Turns a menu action number from HotkeyManager into a toolbar command, run on the Swing thread.
 * Actions 0 to 3 send fixed commands, 4 toggles between two cursor commands, and other numbers do
 * nothing.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;

class MenuActionTask
	implements Runnable
{
	final int action;
	final HotkeyManager owner;

	MenuActionTask(HotkeyManager manager, int action)
	{
		this.owner = manager;
		this.action = action;
	}

	public void run()
	{
		ControlToolBar toolbar = this.owner.listener.getToolbar();
		switch (this.action) {
		case 0 :
			toolbar.dispatchAction(
				new ActionEvent(this, 0, "Exit"));
			break;
		case 1 :
			toolbar.dispatchAction(
				new ActionEvent(this, 0, "Settings"));
			break;
		case 2 :
			toolbar.dispatchAction(
				new ActionEvent(this, 0, "ToggleOsd"));
			break;
		case 3 :
			toolbar.dispatchAction(
				new ActionEvent(this, 0, "CaliMouse"));
			break;
		case 4 :
			// The first toggle takes its starting state from the preferences: cursor mode 2 counts
			// as already in state 1, so that first toggle sends cursorNames[1]; otherwise it sends
			// cursorNames[2]. The current state lives in the manager's activeIndex.
			if (this.owner.activeIndex == -1) {
				if (AppContext.getInstance().getPreferences().getCursorMode() == 2)
				{
					this.owner.activeIndex = 1;
				}
				else
					this.owner.activeIndex = 0;
			}
			ActionEvent event;
			if (this.owner.activeIndex == 0) {
				event = 
					new ActionEvent(this, 0, ControlToolBar.cursorNames[2]);

				this.owner.activeIndex = 1;
			}
			else {
				this.owner.activeIndex = 0;
				event = 
					new ActionEvent(this, 0, ControlToolBar.cursorNames[1]);
			}

			toolbar.dispatchAction(event);
		}
	}
}
