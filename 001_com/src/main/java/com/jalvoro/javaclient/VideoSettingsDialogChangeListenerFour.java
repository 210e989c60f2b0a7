package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class VideoSettingsDialogChangeListenerFour implements ChangeListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogChangeListenerFour(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void stateChanged(ChangeEvent e)
    {
        owner.handleStateChangedFour(e);
    }
}
