package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for login button clicks.
 */
class LoginButtonListener implements ActionListener {

    final LoginWindow window;

    LoginButtonListener(LoginWindow window) {
        this.window = window;
    }

    public void actionPerformed(ActionEvent e) {
        window.login(e);
    }
}
