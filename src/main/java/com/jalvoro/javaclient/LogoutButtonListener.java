package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for logout button clicks.
 */
class LogoutButtonListener implements ActionListener {

    final LoginWindow window;

    LogoutButtonListener(LoginWindow window) {
        this.window = window;
    }

    public void actionPerformed(ActionEvent e) {
        window.handleLogout(e);
    }
}
