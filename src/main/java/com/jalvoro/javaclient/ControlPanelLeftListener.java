/*
 * Action listener that hands each event unchanged to handleLeft on the ControlPanel it was built
 * with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelLeftListener implements ActionListener
{
    final ControlPanel owner;

    ControlPanelLeftListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleLeft(e);
    }
}
