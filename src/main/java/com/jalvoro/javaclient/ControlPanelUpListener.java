/*
 * Action listener that hands each event unchanged to handleUp on the ControlPanel it was built
 * with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelUpListener implements ActionListener
{
    final ControlPanel owner;

    ControlPanelUpListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleUp(e);
    }
}
