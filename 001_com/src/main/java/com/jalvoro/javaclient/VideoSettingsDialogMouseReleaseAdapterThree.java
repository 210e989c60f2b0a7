package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class VideoSettingsDialogMouseReleaseAdapterThree extends MouseAdapter
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogMouseReleaseAdapterThree(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        owner.handleMouseReleasedThree(e);
    }
}
