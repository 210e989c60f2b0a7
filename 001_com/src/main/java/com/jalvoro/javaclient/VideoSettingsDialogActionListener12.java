package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogActionListener12 implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogActionListener12(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleAction12(e);
    }
}
