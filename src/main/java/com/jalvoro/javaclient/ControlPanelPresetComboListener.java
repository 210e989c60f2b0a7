/*
 * Item listener that forwards every state change unchanged to handlePresetComboChanged on the
 * ControlPanel given at construction.
 */
package com.jalvoro.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ControlPanelPresetComboListener implements ItemListener
{
    final ControlPanel owner;

    ControlPanelPresetComboListener(ControlPanel owner)
    {
        this.owner = owner;
    }

    public void itemStateChanged(ItemEvent e)
    {
        owner.handlePresetComboChanged(e);
    }
}
