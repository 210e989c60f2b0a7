/*
 * Action listener that hands each event unchanged to handleSaveAs on the ControlPanel it was built
 * with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelSaveAsListener implements ActionListener
{
    final ControlPanel owner;

    ControlPanelSaveAsListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleSaveAs(e);
    }
}
