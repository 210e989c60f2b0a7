/*
 * Forwards clicks on the snapshot Browse button to the dialog's browse method, which opens a
 * directory chooser for the snapshot path.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BrowseButtonListener implements ActionListener {

    BrowseButtonListener(ControlPanelCustomizeDialog adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.browse(e);
    }
    final ControlPanelCustomizeDialog adaptee;
}
