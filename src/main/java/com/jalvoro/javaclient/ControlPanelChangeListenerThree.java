package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ControlPanelChangeListenerThree implements ChangeListener
{
    final ControlPanel owner;

    ControlPanelChangeListenerThree(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void stateChanged(ChangeEvent e)
    {
        owner.handleStateChangedThree(e);
    }
}
