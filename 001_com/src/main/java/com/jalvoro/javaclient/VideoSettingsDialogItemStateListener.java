package com.jalvoro.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class VideoSettingsDialogItemStateListener implements ItemListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogItemStateListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void itemStateChanged(ItemEvent e)
    {
        owner.handleItemStateChanged(e);
    }
}
