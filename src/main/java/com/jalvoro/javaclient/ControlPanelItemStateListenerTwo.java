package com.jalvoro.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ControlPanelItemStateListenerTwo implements ItemListener
{
    final ControlPanel owner;

    ControlPanelItemStateListenerTwo(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void itemStateChanged(ItemEvent e)
    {
        owner.handleItemStateChangedTwo(e);
    }
}
