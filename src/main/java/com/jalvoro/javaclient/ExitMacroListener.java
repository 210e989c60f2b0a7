package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for exit macro clicks.
 */
class ExitMacroListener implements ActionListener {

    final LoginWindow window;

    ExitMacroListener(LoginWindow window) {
        this.window = window;
    }

    public void actionPerformed(ActionEvent e) {
        window.onExitMacro(e);
    }
}
