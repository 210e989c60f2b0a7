package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for change password button clicks.
 */
class ChangePasswordListener implements ActionListener {

    final LoginWindow window;

    ChangePasswordListener(LoginWindow window) {
        this.window = window;
    }

    public void actionPerformed(ActionEvent e) {
        window.onChangePassword(e);
    }
}
