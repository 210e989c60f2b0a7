package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listens for mouse entry on the collapsed dock icon and reopens the expanded dock.
 */
class DockEntryListener
    extends MouseAdapter
{
    final DockPanel panel; // Back-reference to the dock panel

    DockEntryListener(DockPanel panel)
    {
        this.panel = panel;
    }

    /**
     * Any hover over the collapsed icon reopens the dock; no click is needed.
     */
    public void mouseEntered(MouseEvent mouseEvent)
    {
        panel.restoreExpanded();
    }
}
