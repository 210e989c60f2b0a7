package com.jalvoro.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class VideoSettingsDialogItemStateListenerTwo implements ItemListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogItemStateListenerTwo(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void itemStateChanged(ItemEvent e)
    {
        owner.handleItemStateChangedTwo(e);
    }
}
