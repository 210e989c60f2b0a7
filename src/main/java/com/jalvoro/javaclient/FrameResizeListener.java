package com.jalvoro.javaclient;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class FrameResizeListener extends ComponentAdapter {

    final ViewerWindow window;

    FrameResizeListener(ViewerWindow window) {
        this.window = window;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        window.layoutContent(e);
    }
}
