/*
 * When the user closes the dialog window, marks every extra device in the dialog's last fetched
 * list as no longer in use.
 */
package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

//the listener when the dialog is closing
class DialogWindowListener extends WindowAdapter {

    final VirtualMediaDialog dialog;
    DialogWindowListener(VirtualMediaDialog vd) {
        dialog = vd;
    }

    @Override
    public void windowClosing(WindowEvent evt) {
        dialog.releaseExtraDevices(evt);
    }
}
