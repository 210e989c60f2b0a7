package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ControlPanelMouseReleaseAdapterThree extends MouseAdapter
{
    final ControlPanel owner;

    ControlPanelMouseReleaseAdapterThree(ControlPanel owner)
    {
        this.owner = owner;
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        owner.handleMouseReleasedThree(e);
    }
}
