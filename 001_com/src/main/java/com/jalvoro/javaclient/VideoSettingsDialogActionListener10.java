package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogActionListener10 implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogActionListener10(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleAction10(e);
    }
}
