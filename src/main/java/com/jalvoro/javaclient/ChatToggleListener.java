/*
 * Forwards the chat toolbar button's action event to toggleChat on the MessageCenter given at
 * construction.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatToggleListener implements ActionListener {

    final MessageCenter dialog;

    ChatToggleListener(MessageCenter d) {
        dialog = d;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        dialog.toggleChat(evt);
    }
}
