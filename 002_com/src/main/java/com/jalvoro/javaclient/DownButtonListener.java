/*
 * Forwards down-button clicks to the dialog, which swaps the selected mount entry with the one
 * below it.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//the listener of the down button
class DownButtonListener implements ActionListener {

     final VirtualMediaDialog dialog;

    DownButtonListener(VirtualMediaDialog vd) {
        dialog = vd;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
       dialog.moveDown(evt);
    }
}
