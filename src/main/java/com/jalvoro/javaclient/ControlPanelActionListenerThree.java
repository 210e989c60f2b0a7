package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelActionListenerThree implements ActionListener
{
    final ControlPanel owner;

    ControlPanelActionListenerThree(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleActionThree(e);
    }
}
