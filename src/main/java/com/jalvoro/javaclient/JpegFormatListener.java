/*
 * Passes every state change of the JPEG radio to the dialog, which then enables the quality slider
 * unless PNG is selected.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class JpegFormatListener implements ChangeListener {

    JpegFormatListener(ControlPanelCustomizeDialog adaptee) {
        this.adaptee = adaptee;
    }

    public void stateChanged(ChangeEvent e) {
        ControlPanelCustomizeDialog.notifyFormatChanged(adaptee, e);
    }
    final ControlPanelCustomizeDialog adaptee;
}
