/*
 * Forwards clicks on the add button to the dialog, which opens the popup menu of devices that can
 * be added.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//the listener of the add device button
class AddButtonListener implements ActionListener {

     final VirtualMediaDialog dialog;

    AddButtonListener(VirtualMediaDialog vd) {
        dialog = vd;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
       dialog.showAddMenu(evt);
    }
}
