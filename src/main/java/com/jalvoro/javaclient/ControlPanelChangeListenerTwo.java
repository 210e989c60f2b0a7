package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ControlPanelChangeListenerTwo implements ChangeListener
{
    final ControlPanel owner;

    ControlPanelChangeListenerTwo(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void stateChanged(ChangeEvent e)
    {
        owner.handleStateChangedTwo(e);
    }
}
