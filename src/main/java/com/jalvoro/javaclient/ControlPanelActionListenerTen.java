package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelActionListenerTen implements ActionListener
{
    final ControlPanel owner;

    ControlPanelActionListenerTen(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleActionTen(e);
    }
}
