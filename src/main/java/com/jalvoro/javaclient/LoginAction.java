package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Enter key action of the server table; attempts a login when possible.
 */
class LoginAction extends AbstractAction {

    final LoginWindow window;

    LoginAction(LoginWindow window) {
        this.window = window;
    }

    public void actionPerformed(ActionEvent e) {
        if (window.loginButton.isEnabled()
                && window.ipField.getText().length() > 0 && window.portField2.getText().length() > 0) {
            window.login(e);
        }
    }
}
