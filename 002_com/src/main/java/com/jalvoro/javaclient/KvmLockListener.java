package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KvmLockListener implements ActionListener {

    final MessageBoardDialog dialog;

    KvmLockListener(MessageBoardDialog theDialog) {
        this.dialog = theDialog;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        this.dialog.toggleKvmLock(ae);
    }
}
