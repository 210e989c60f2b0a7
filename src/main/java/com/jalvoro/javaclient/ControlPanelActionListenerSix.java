package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelActionListenerSix implements ActionListener
{
    final ControlPanel owner;

    ControlPanelActionListenerSix(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleActionSix(e);
    }
}
