/*
 * Item listener that forwards every state change unchanged to handlePresetComboChanged on the
 * VideoSettingsDialog given at construction.
 */
package com.jalvoro.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class VideoSettingsPresetComboListener implements ItemListener
{
    final VideoSettingsDialog owner;

    VideoSettingsPresetComboListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void itemStateChanged(ItemEvent e)
    {
        owner.handlePresetComboChanged(e);
    }
}
