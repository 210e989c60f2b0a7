package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class VideoSettingsDialogChangeListener implements ChangeListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogChangeListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void stateChanged(ChangeEvent e)
    {
        owner.handleStateChanged(e);
    }
}
