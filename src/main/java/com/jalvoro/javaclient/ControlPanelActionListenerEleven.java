package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelActionListenerEleven implements ActionListener
{
    final ControlPanel owner;

    ControlPanelActionListenerEleven(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleActionEleven(e);
    }
}
