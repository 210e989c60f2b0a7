package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SendShortcutAction extends AbstractAction {

    final MessageBoardDialog dialog;

    SendShortcutAction(MessageBoardDialog theDialog) {
        super();
        this.dialog = theDialog;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        this.dialog.sendMessage();
    }
}
