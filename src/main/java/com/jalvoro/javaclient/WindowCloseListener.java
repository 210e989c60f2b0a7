package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listens for window close events and handles graceful shutdown.
 */
class WindowCloseListener extends WindowAdapter {

    final BaseFrame frame;

    WindowCloseListener(BaseFrame frame) {
        this.frame = frame;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        frame.shutdown();
    }
}
