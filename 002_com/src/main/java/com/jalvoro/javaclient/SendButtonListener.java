package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SendButtonListener implements ActionListener {

    final MessageBoardDialog dialog;

    SendButtonListener(MessageBoardDialog theDialog) {
        this.dialog = theDialog;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        this.dialog.onSendAction(ae);
    }
}
