package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogActionListener5 implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogActionListener5(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleAction5(e);
    }
}
