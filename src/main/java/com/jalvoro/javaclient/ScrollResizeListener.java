package com.jalvoro.javaclient;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ScrollResizeListener extends ComponentAdapter {

    final ViewerWindow window;

    ScrollResizeListener(ViewerWindow window) {
        this.window = window;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        window.onResize(e);
    }
}
