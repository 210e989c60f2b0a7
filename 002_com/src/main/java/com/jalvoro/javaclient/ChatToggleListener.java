package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatToggleListener implements ActionListener {

    final MessageBoardDialog dialog;

    ChatToggleListener(MessageBoardDialog theDialog) {
        this.dialog = theDialog;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        this.dialog.toggleChat(ae);
    }
}
