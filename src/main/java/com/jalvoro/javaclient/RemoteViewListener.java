package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for remote view button clicks.
 */
class RemoteViewListener implements ActionListener {

    final LoginWindow window;

    RemoteViewListener(LoginWindow window) {
        this.window = window;
    }

    public void actionPerformed(ActionEvent e) {
        window.onRemoteView(e);
    }
}
