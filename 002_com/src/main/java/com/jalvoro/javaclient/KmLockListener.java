package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KmLockListener implements ActionListener {

    final MessageBoardDialog dialog;

    KmLockListener(MessageBoardDialog theDialog) {
        this.dialog = theDialog;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        MessageBoardDialog.handleKmLockAction(this.dialog, ae);
    }
}
