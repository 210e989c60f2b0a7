package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class VideoSettingsDialogMouseReleaseAdapter extends MouseAdapter
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogMouseReleaseAdapter(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        owner.handleMouseReleased(e);
    }
}
