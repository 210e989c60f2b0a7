package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards OK clicks to onOk, which records the entered values and hides the dialog.
 */
class OkListener implements ActionListener {

    final LoginDialog dialog;

    OkListener(LoginDialog dlg) {
        this.dialog = dlg;
    }

    public void actionPerformed(ActionEvent e) {
        this.dialog.onOk(e);
    }
}
