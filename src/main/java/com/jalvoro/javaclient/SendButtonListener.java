/*
 * Routes the Send button's action to onSendClicked, which checks the input and sends it to the
 * selected users.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SendButtonListener implements ActionListener {

    final MessageCenter dialog;

    SendButtonListener(MessageCenter d) {
        dialog = d;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        dialog.onSendClicked(evt);
    }
}
