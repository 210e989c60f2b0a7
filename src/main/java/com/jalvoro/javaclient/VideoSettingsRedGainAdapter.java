/*
 * Reacts only to mouse release, passing the event to handleRedGainReleased on the owning
 * VideoSettingsDialog; other mouse events are ignored.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class VideoSettingsRedGainAdapter extends MouseAdapter
{
    final VideoSettingsDialog owner;

    VideoSettingsRedGainAdapter(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        owner.handleRedGainReleased(e);
    }
}
