package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for admin utility button clicks.
 */
class AdminUtilityListener implements ActionListener {

    final LoginWindow window;

    AdminUtilityListener(LoginWindow window) {
        this.window = window;
    }

    public void actionPerformed(ActionEvent e) {
        window.onAdminUtility(e);
    }
}
