package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogActionListener7 implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogActionListener7(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleAction7(e);
    }
}
