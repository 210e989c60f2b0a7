package com.jalvoro.javaclient;

class MessageRefreshTask implements Runnable {

    final ViewerWindow window;

    MessageRefreshTask(ViewerWindow window) {
        this.window = window;
    }

    public void run() {
        window.frameBuffer.reset();
    }
}
