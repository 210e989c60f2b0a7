/*
 * Forwards up-button clicks to the dialog, which swaps the selected mount entry with the one above
 * it.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//the listener of the up button
class UpButtonListener implements ActionListener {

     final VirtualMediaDialog dialog;

    UpButtonListener(VirtualMediaDialog vd) {
        dialog = vd;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
       dialog.moveUp(evt);
    }
}
