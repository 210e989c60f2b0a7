/*
 * Change listener that forwards every change event unchanged to handleTransparencyChanged on the
 * VideoSettingsDialog given at construction.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class VideoSettingsTransparencyListener implements ChangeListener
{
    final VideoSettingsDialog owner;

    VideoSettingsTransparencyListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void stateChanged(ChangeEvent e)
    {
        owner.handleTransparencyChanged(e);
    }
}
