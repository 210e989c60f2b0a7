package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class VideoSettingsDialogMouseReleaseAdapterTwo extends MouseAdapter
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogMouseReleaseAdapterTwo(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        owner.handleMouseReleasedTwo(e);
    }
}
