/*
 * Change listener that forwards every change event unchanged to handlePerformanceChanged on the
 * ControlPanel given at construction.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ControlPanelPerformanceListener implements ChangeListener
{
    final ControlPanel owner;

    ControlPanelPerformanceListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void stateChanged(ChangeEvent e)
    {
        owner.handlePerformanceChanged(e);
    }
}
