/*
 * Change listener that forwards every change event unchanged to handleQualityChanged on the
 * VideoSettingsDialog given at construction.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class VideoSettingsQualityListener implements ChangeListener
{
    final VideoSettingsDialog owner;

    VideoSettingsQualityListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void stateChanged(ChangeEvent e)
    {
        owner.handleQualityChanged(e);
    }
}
