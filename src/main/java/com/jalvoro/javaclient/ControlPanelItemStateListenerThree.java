package com.jalvoro.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ControlPanelItemStateListenerThree implements ItemListener
{
    final ControlPanel owner;

    ControlPanelItemStateListenerThree(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void itemStateChanged(ItemEvent e)
    {
        owner.handleItemStateChangedThree(e);
    }
}
