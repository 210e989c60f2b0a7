package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SettingsListener implements ActionListener {

    final MessageBoardDialog dialog;

    SettingsListener(MessageBoardDialog theDialog) {
        this.dialog = theDialog;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        this.dialog.showSettings(ae);
    }
}
