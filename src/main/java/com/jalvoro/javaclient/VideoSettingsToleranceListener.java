/*
 * Change listener that forwards every change event unchanged to handleToleranceChanged on the
 * VideoSettingsDialog given at construction.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class VideoSettingsToleranceListener implements ChangeListener
{
    final VideoSettingsDialog owner;

    VideoSettingsToleranceListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void stateChanged(ChangeEvent e)
    {
        owner.handleToleranceChanged(e);
    }
}
