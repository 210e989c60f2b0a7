/*
 * Forwards Cancel button clicks to ControlPanelDialog.onCancel, which disposes the dialog without
 * saving any of the edited settings.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelActionListener implements ActionListener {

    final ControlPanelDialog dialog;

    CancelActionListener(ControlPanelDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.onCancel(e);
    }
}
