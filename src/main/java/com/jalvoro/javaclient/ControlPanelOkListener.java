/*
 * Action listener that hands each event unchanged to handleOk on the ControlPanel it was built
 * with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelOkListener implements ActionListener
{
    final ControlPanel owner;

    ControlPanelOkListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleOk(e);
    }
}
