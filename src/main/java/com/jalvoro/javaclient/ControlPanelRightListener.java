/*
 * Action listener that hands each event unchanged to handleRight on the ControlPanel it was built
 * with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelRightListener implements ActionListener
{
    final ControlPanel owner;

    ControlPanelRightListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleRight(e);
    }
}
