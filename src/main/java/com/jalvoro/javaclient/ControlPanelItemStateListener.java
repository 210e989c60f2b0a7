package com.jalvoro.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ControlPanelItemStateListener implements ItemListener
{
    final ControlPanel owner;

    ControlPanelItemStateListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void itemStateChanged(ItemEvent e)
    {
        owner.handleItemStateChanged(e);
    }
}
