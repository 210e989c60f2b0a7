package com.jalvoro.javaclient;

/**
 * Runnable used to recalculate dock layout on the event-dispatch thread.
 */
class DockLayoutRunnable
    implements Runnable
{
    final DockPanel panel; // Back-reference to the dock panel

    DockLayoutRunnable(DockPanel panel)
    {
        this.panel = panel;
    }
    
    /**
     * Queue this on the event-dispatch thread so refreshLayout touches Swing state there.
     */
    public void run()
    {
        panel.refreshLayout();
    }
}
