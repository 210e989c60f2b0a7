package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelActionListenerNine implements ActionListener
{
    final ControlPanel owner;

    ControlPanelActionListenerNine(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleActionNine(e);
    }
}
