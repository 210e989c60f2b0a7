/*
 * Forwards actions on the keyboard pass-through checkbox to
 * ControlPanelDialog.onKeyPassThroughToggled; saveSettings separately stores the checkbox state.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KeyPassThroughListener implements ActionListener {

    final ControlPanelDialog dialog;

    KeyPassThroughListener(ControlPanelDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.onKeyPassThroughToggled(e);
    }
}
