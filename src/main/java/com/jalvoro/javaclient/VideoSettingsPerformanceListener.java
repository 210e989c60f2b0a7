/*
 * Change listener that forwards every change event unchanged to handlePerformanceChanged on the
 * VideoSettingsDialog given at construction.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class VideoSettingsPerformanceListener implements ChangeListener
{
    final VideoSettingsDialog owner;

    VideoSettingsPerformanceListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void stateChanged(ChangeEvent e)
    {
        owner.handlePerformanceChanged(e);
    }
}
