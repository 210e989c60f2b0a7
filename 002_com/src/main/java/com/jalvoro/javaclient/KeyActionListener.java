/*
 * When the action fires, re-sends the panel's lastKey as a pressed key with its code, char and
 * location, passing 2 as the first argument to sendKeyEvent.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KeyActionListener implements ActionListener {
    final KeyboardPanel panel;

    KeyActionListener(KeyboardPanel keyboardPanel) {
        this.panel = keyboardPanel;
    }

    @Override // java.awt.event.ActionListener
    public void actionPerformed(ActionEvent actionEvent) {
        this.panel.sendKeyEvent(2, this.panel.lastKey.getKeyCode(), this.panel.lastKey.getKeyChar(), this.panel.lastKey.getKeyLocation(), true);
    }
}
