/*
 * Passes each click of the keyboard/mouse lock button to toggleKmLock on the MessageCenter it was
 * built with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KmLockListener implements ActionListener {

    final MessageCenter dialog;

    KmLockListener(MessageCenter d) {
        dialog = d;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        dialog.toggleKmLock(evt);
    }
}
