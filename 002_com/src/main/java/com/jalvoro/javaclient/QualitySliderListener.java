/*
 * Forwards each quality slider change to ControlPanelDialog.onQualityChanged, which copies the
 * slider's current value into the label beside it.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class QualitySliderListener implements ChangeListener {

    final ControlPanelDialog dialog;

    QualitySliderListener(ControlPanelDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        dialog.onQualityChanged(e);
    }
}
