/*
 * Routes OK clicks to the dialog, which saves the settings and closes only if the snapshot
 * directory is a valid directory.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OkButtonListener implements ActionListener {

    OkButtonListener(ControlPanelCustomizeDialog adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        ControlPanelCustomizeDialog.notifyOk(adaptee, e);
    }
    final ControlPanelCustomizeDialog adaptee;
}
