package com.jalvoro.javaclient;

/**
 * Background task that waits after a temporary status message, then resumes
 * the dock auto-hide timer and restores the path text.
 */
class DockTimerResumeRunnable
    implements Runnable
{
    final DockPanel panel; // Back-reference to the dock panel

    DockTimerResumeRunnable(DockPanel panel)
    {
        this.panel = panel;
    }

    public void run()
    {
        AppUtils.sleepMillis(6000L);

        if (panel.timerPaused == false)
        {
            panel.hideTimer.start();
        }

        panel.suppressText = false;
        panel.updatePathText();
    }
}
