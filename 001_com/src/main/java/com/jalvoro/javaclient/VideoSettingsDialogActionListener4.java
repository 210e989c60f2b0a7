package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogActionListener4 implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogActionListener4(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleAction4(e);
    }
}
