package com.jalvoro.javaclient;

import java.awt.event.ComponentEvent;

// the window keeps its bounds, so no resize event comes: fit the view to the new screen size
class TileBoundsTask implements Runnable {

    final ViewerWindow window;

    TileBoundsTask(ViewerWindow window) {
        this.window = window;
    }

    public void run() {
        window.onResize((ComponentEvent) null);
    }
}
