package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ControlPanelChangeListener implements ChangeListener
{
    final ControlPanel owner;

    ControlPanelChangeListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void stateChanged(ChangeEvent e)
    {
        owner.handleStateChanged(e);
    }
}
