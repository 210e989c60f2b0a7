package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelActionListenerTwo implements ActionListener
{
    final ControlPanel owner;

    ControlPanelActionListenerTwo(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleActionTwo(e);
    }
}
