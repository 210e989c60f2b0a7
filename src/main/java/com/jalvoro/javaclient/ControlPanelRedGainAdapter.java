/*
 * Reacts only to mouse release, passing the event to handleRedGainReleased on the owning
 * ControlPanel; other mouse events are ignored.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ControlPanelRedGainAdapter extends MouseAdapter
{
    final ControlPanel owner;

    ControlPanelRedGainAdapter(ControlPanel owner)
    {
        this.owner = owner;
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        owner.handleRedGainReleased(e);
    }
}
