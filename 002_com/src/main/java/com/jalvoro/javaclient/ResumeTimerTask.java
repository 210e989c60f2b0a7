/*
 * Waits six seconds after a temporary message, restarts auto-hide unless it is paused, then
 * reapplies the saved status text.
 */
package com.jalvoro.javaclient;

class ResumeTimerTask implements Runnable
{
	final DockPanel panel;
	ResumeTimerTask(DockPanel panel)
	{
		this.panel=panel;
	}

	public void run()
	{
		ClientUtils.sleep(6000L);
		if(!panel.timerPaused)
			panel.autoHideTimer.start();
		panel.messageShowing=false;
		panel.setStatusText(panel.statusText);
	}

}
