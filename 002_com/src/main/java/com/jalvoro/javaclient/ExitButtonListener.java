/*
 * Forwards exit-button clicks to the dialog, which releases its extra devices and then disposes
 * itself.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//the listener of the exit button
class ExitButtonListener implements ActionListener {

         final VirtualMediaDialog dialog;

    ExitButtonListener(VirtualMediaDialog vd) {
        dialog = vd;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
       dialog.exitDialog(evt);
    }
}
