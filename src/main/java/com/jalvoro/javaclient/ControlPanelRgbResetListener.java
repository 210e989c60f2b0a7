/*
 * Action listener that passes each event unchanged to handleRgbReset on the ControlPanel given at
 * construction.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelRgbResetListener implements ActionListener
{
    final ControlPanel owner;

    ControlPanelRgbResetListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleRgbReset(e);
    }
}
