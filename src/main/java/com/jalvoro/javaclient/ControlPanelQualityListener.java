/*
 * Change listener that forwards every change event unchanged to handleQualityChanged on the
 * ControlPanel given at construction.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ControlPanelQualityListener implements ChangeListener
{
    final ControlPanel owner;

    ControlPanelQualityListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void stateChanged(ChangeEvent e)
    {
        owner.handleQualityChanged(e);
    }
}
