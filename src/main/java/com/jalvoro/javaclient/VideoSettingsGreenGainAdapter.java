/*
 * Reacts only to mouse release, passing the event to handleGreenGainReleased on the owning
 * VideoSettingsDialog; other mouse events are ignored.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class VideoSettingsGreenGainAdapter extends MouseAdapter
{
    final VideoSettingsDialog owner;

    VideoSettingsGreenGainAdapter(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        owner.handleGreenGainReleased(e);
    }
}
