package com.jalvoro.javaclient;

import java.awt.event.ComponentEvent;

class LayoutTask implements Runnable {

    final ViewerWindow window;

    LayoutTask(ViewerWindow window) {
        this.window = window;
    }

    public void run() {
        window.layoutContent((ComponentEvent) null);
    }
}
