/*
 * Action listener that hands each event unchanged to handleCancel on the ControlPanel it was built
 * with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelCancelListener implements ActionListener
{
    final ControlPanel owner;

    ControlPanelCancelListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleCancel(e);
    }
}
