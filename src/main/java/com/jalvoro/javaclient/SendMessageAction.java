/*
 * An action that calls sendMessage on its MessageCenter, the same path the Send button takes.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SendMessageAction extends AbstractAction {

    final MessageCenter dialog;

    SendMessageAction(MessageCenter d) {
        dialog = d;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        dialog.sendMessage();
    }
}
