/*
 * Calls the dialog's refreshUI each time the dialog becomes visible, which registers the dialog as
 * a listener and updates its look and feel.
 */
package com.jalvoro.javaclient;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

//the listner while the dialog shown
class DialogShownListener extends ComponentAdapter {

    final VirtualMediaDialog dialog;

    DialogShownListener(VirtualMediaDialog vmDialog) {
        dialog = vmDialog;
    }

    @Override
    public void componentShown(ComponentEvent evt) {
        dialog.refreshUI();
    }
}
