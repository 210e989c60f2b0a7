package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogActionListener13 implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogActionListener13(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleAction13(e);
    }
}
