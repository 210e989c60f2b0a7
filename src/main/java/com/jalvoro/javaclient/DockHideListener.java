package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Timer action that asks the dock to collapse or hide after the grace period.
 */
class DockHideListener
    implements ActionListener
{
    final DockPanel dock; // Back-reference to the dock panel

    DockHideListener(DockPanel dock)
    {
        this.dock = dock;
    }

    /**
     * Each timer tick delegates to updateHidden; this class holds no state of its own.
     */
    public void actionPerformed(ActionEvent event)
    {
        dock.updateHidden();
    }
}
