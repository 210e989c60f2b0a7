package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards Cancel clicks to onCancel, which hides the dialog and leaves cancelled true.
 */
class CancelListener implements ActionListener {

    final LoginDialog dialog;

    CancelListener(LoginDialog dlg) {
        this.dialog = dlg;
    }

    public void actionPerformed(ActionEvent e) {
        this.dialog.onCancel(e);
    }
}
