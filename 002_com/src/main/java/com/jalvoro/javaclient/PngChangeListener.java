/*
 * Forwards every state change of the PNG radio button to ControlPanelDialog.onFormatChanged, which
 * disables the quality slider while PNG is selected.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class PngChangeListener implements ChangeListener {

    final ControlPanelDialog dialog;

    PngChangeListener(ControlPanelDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        dialog.onFormatChanged(e);
    }
}
