package com.jalvoro.javaclient;

/**
 * Handles a polling loop for audio capture.
 */
class PollTask implements Runnable {
    
    final AudioCapture poller;

    PollTask(AudioCapture poller) {
        this.poller = poller;
    }


    public void run() {
        poller.captureLoop();
    }
}
