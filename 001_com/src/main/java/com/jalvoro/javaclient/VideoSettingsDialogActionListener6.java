package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogActionListener6 implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogActionListener6(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleAction6(e);
    }
}
