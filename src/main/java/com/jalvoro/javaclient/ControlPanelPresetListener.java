/*
 * Action listener that hands each event unchanged to handlePreset on the ControlPanel it was built
 * with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelPresetListener implements ActionListener
{
    final ControlPanel owner;

    ControlPanelPresetListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handlePreset(e);
    }
}
