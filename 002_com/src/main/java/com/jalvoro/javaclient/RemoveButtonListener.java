/*
 * Forwards remove-button clicks to the dialog, which drops the selected entry and frees any extra
 * device it held.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//the listener of the remove device button
class RemoveButtonListener implements ActionListener {

     final VirtualMediaDialog dialog;

    RemoveButtonListener(VirtualMediaDialog vd) {
        dialog = vd;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
       dialog.removeSelected(evt);
    }
}
