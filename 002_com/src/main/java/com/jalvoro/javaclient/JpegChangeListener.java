/*
 * Forwards every state change of the JPEG radio button to ControlPanelDialog.onFormatChanged,
 * which enables or disables the quality slider.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class JpegChangeListener implements ChangeListener {

    final ControlPanelDialog dialog;

    JpegChangeListener(ControlPanelDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        dialog.onFormatChanged(e);
    }
}
