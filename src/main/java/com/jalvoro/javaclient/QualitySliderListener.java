/*
 * Relays each quality slider change to the dialog so that the numeric label beside the slider
 * shows its current value.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class QualitySliderListener implements ChangeListener {

    QualitySliderListener(ControlPanelCustomizeDialog adaptee) {
        this.adaptee = adaptee;
    }

    public void stateChanged(ChangeEvent e) {
        ControlPanelCustomizeDialog.notifyQualityChanged(adaptee, e);
    }
    final ControlPanelCustomizeDialog adaptee;
}
