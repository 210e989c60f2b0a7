/*
 * Passes each click of the keyboard/mouse/video lock button to toggleKvmLock on the MessageCenter
 * it was built with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KvmLockListener implements ActionListener {

    final MessageCenter dialog;

    KvmLockListener(MessageCenter d) {
        dialog = d;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        dialog.toggleKvmLock(evt);
    }
}
