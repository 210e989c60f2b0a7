/*
 * Item listener that forwards every state change unchanged to handleRefreshChanged on the owning
 * ControlPanel.
 */
package com.jalvoro.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ControlPanelRefreshListener implements ItemListener
{
    final ControlPanel owner;

    ControlPanelRefreshListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void itemStateChanged(ItemEvent e)
    {
        owner.handleRefreshChanged(e);
    }
}
