package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogActionListener8 implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogActionListener8(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleAction8(e);
    }
}
