/*
 * Forwards clicks on the dialog's Browse button to ControlPanelDialog.onBrowse, which lets the
 * user pick a snapshot directory.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BrowseActionListener implements ActionListener {

    final ControlPanelDialog dialog;

    BrowseActionListener(ControlPanelDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.onBrowse(e);
    }
}
