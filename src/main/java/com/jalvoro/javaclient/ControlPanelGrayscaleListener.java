/*
 * Item listener that forwards every state change unchanged to handleGrayscaleChanged on the owning
 * ControlPanel instance.
 */
package com.jalvoro.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ControlPanelGrayscaleListener implements ItemListener
{
    final ControlPanel owner;

    ControlPanelGrayscaleListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void itemStateChanged(ItemEvent e)
    {
        owner.handleGrayscaleChanged(e);
    }
}
