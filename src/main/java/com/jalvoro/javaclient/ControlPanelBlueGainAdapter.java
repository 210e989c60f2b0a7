/*
 * Reacts only to mouse release, passing the event to handleBlueGainReleased on the owning
 * ControlPanel; other mouse events are ignored.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ControlPanelBlueGainAdapter extends MouseAdapter
{
    final ControlPanel owner;

    ControlPanelBlueGainAdapter(ControlPanel owner)
    {
        this.owner = owner;
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        owner.handleBlueGainReleased(e);
    }
}
