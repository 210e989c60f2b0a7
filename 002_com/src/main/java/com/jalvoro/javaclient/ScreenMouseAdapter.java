package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ScreenMouseAdapter extends MouseAdapter {
    final RemoteScreenPanel panel;

    ScreenMouseAdapter(RemoteScreenPanel panel) {
        this.panel = panel;
    }

    /**
     * Passes the click in panel pixels; sendClick scales it to remote coordinates.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        panel.sendClick(e.getX(),e.getY());
    }
}
