/*
 * Reacts only to mouse release, passing the event to handleGreenGainReleased on the owning
 * ControlPanel; other mouse events are ignored.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ControlPanelGreenGainAdapter extends MouseAdapter
{
    final ControlPanel owner;

    ControlPanelGreenGainAdapter(ControlPanel owner)
    {
        this.owner = owner;
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        owner.handleGreenGainReleased(e);
    }
}
