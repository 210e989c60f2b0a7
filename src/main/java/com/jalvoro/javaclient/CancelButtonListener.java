/*
 * Routes Cancel button clicks through the dialog's static bridge to its private handler, which
 * closes the dialog without applying any setting.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelButtonListener implements ActionListener {

    CancelButtonListener(ControlPanelCustomizeDialog adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        ControlPanelCustomizeDialog.notifyCancel(adaptee, e);
    }
    final ControlPanelCustomizeDialog adaptee;
}
