/*
 * Reacts only to mouse release, passing the event to handleBlueGainReleased on the owning
 * VideoSettingsDialog; other mouse events are ignored.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class VideoSettingsBlueGainAdapter extends MouseAdapter
{
    final VideoSettingsDialog owner;

    VideoSettingsBlueGainAdapter(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        owner.handleBlueGainReleased(e);
    }
}
