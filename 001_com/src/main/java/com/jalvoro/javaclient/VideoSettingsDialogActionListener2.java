package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogActionListener2 implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogActionListener2(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleAction2(e);
    }
}
