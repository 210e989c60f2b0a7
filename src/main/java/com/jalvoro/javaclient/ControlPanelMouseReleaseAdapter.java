package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ControlPanelMouseReleaseAdapter extends MouseAdapter
{
    final ControlPanel owner;

    ControlPanelMouseReleaseAdapter(ControlPanel owner)
    {
        this.owner = owner;
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        owner.handleMouseReleased(e);
    }
}
