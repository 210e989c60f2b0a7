/*
 * Forwards OK clicks to ControlPanelDialog.onOk, which saves the settings and closes the dialog
 * only when validation passes.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OkActionListener implements ActionListener {

    final ControlPanelDialog dialog;

    OkActionListener(ControlPanelDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.onOk(e);
    }
}
