package com.jalvoro.javaclient;

import java.util.TimerTask;

class PeriodicUpdateTask extends TimerTask {

    final ViewerWindow window;

    PeriodicUpdateTask(ViewerWindow window) {
        this.window = window;
    }

    public void run() {
        window.periodicUpdate();
    }
}
