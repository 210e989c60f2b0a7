package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ControlPanelMouseReleaseAdapterTwo extends MouseAdapter
{
    final ControlPanel owner;

    ControlPanelMouseReleaseAdapterTwo(ControlPanel owner)
    {
        this.owner = owner;
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        owner.handleMouseReleasedTwo(e);
    }
}
