/*
 * Swing action that does nothing when performed, so whatever it is bound to triggers no work.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NoOpAction extends AbstractAction {
    final KeyboardPanel panel;

    NoOpAction(KeyboardPanel keyboardPanel) {
        this.panel = keyboardPanel;
    }

    @Override // java.awt.event.ActionListener
    public void actionPerformed(ActionEvent actionEvent) {
    }
}
