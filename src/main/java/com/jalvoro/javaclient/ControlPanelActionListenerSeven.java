package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelActionListenerSeven implements ActionListener
{
    final ControlPanel owner;

    ControlPanelActionListenerSeven(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleActionSeven(e);
    }
}
