/*
 * Action listener that passes each event unchanged to handleAutoSync on the ControlPanel given at
 * construction.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelAutoSyncListener implements ActionListener
{
    final ControlPanel owner;

    ControlPanelAutoSyncListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleAutoSync(e);
    }
}
