package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelActionListener implements ActionListener
{
    final ControlPanel owner;

    ControlPanelActionListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleAction(e);
    }
}
