package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogActionListener11 implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogActionListener11(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleAction11(e);
    }
}
