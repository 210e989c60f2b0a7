/*
 * Forwards every state change of the PNG radio to the dialog, which disables the quality slider
 * while PNG is selected.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class PngFormatListener implements ChangeListener {

    PngFormatListener(ControlPanelCustomizeDialog adaptee) {
        this.adaptee = adaptee;
    }

    public void stateChanged(ChangeEvent e) {
        ControlPanelCustomizeDialog.notifyFormatChanged(adaptee, e);
    }
    final ControlPanelCustomizeDialog adaptee;
}
