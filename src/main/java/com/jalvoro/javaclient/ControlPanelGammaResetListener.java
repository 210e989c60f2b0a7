/*
 * Action listener that passes each event unchanged to handleGammaReset on the ControlPanel given
 * at construction.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlPanelGammaResetListener implements ActionListener
{
    final ControlPanel owner;

    ControlPanelGammaResetListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleGammaReset(e);
    }
}
