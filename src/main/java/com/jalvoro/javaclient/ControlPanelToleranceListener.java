/*
 * Change listener that forwards every change event unchanged to handleToleranceChanged on the
 * ControlPanel given at construction.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ControlPanelToleranceListener implements ChangeListener
{
    final ControlPanel owner;

    ControlPanelToleranceListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void stateChanged(ChangeEvent e)
    {
        owner.handleToleranceChanged(e);
    }
}
