package com.jalvoro.javaclient;

import java.awt.event.ComponentEvent;

// the window keeps its bounds, so no resize event comes: fit the view to the new screen size
class BoundsTask implements Runnable {

    final ViewerWindow window;

    BoundsTask(ViewerWindow window) {
        this.window = window;
    }

    public void run() {
        window.onResize((ComponentEvent) null);
    }
}
