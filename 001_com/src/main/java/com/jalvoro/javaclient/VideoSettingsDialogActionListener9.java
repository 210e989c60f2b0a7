package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogActionListener9 implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogActionListener9(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleAction9(e);
    }
}
