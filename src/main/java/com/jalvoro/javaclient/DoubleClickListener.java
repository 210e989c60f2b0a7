package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listens for double-click events.
 */
class DoubleClickListener extends MouseAdapter {
    final BaseFrame frame;

    DoubleClickListener(BaseFrame frame) {
        this.frame = frame;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            frame.onDoubleClick();
        }
    }
}
