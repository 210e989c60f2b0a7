/*
 * Forwards mount-button clicks to the dialog, which checks the entry list and starts virtual media
 * with it.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//the listener of the mount device button
class MountButtonListener implements ActionListener {

     final VirtualMediaDialog dialog;

    MountButtonListener(VirtualMediaDialog vd) {
        dialog = vd;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
       dialog.onMountClicked(evt);
    }
}
