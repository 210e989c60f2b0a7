package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogActionListener3 implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogActionListener3(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleAction3(e);
    }
}
