package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class VideoSettingsDialogChangeListenerTwo implements ChangeListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogChangeListenerTwo(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void stateChanged(ChangeEvent e)
    {
        owner.handleStateChangedTwo(e);
    }
}
