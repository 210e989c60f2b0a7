/*
 * Action listener that hands each event unchanged to handleDown on the ControlPanel it was built
 * with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelDownListener implements ActionListener
{
    final ControlPanel owner;

    ControlPanelDownListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleDown(e);
    }
}
