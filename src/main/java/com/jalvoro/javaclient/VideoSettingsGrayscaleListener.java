/*
 * Item listener that forwards every state change unchanged to handleGrayscaleChanged on the owning
 * VideoSettingsDialog.
 */
package com.jalvoro.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class VideoSettingsGrayscaleListener implements ItemListener
{
    final VideoSettingsDialog owner;

    VideoSettingsGrayscaleListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void itemStateChanged(ItemEvent e)
    {
        owner.handleGrayscaleChanged(e);
    }
}
