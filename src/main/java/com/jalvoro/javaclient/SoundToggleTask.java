package com.jalvoro.javaclient;

class SoundToggleTask implements Runnable {

    final ViewerWindow window;

    SoundToggleTask(ViewerWindow window) {
        this.window = window;
    }

    public void run() {
        window.initAudio();
        window.setSoundEnabled(window.soundOn);
    }
}
