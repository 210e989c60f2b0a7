package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class VideoSettingsDialogChangeListenerThree implements ChangeListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogChangeListenerThree(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void stateChanged(ChangeEvent e)
    {
        owner.handleStateChangedThree(e);
    }
}
