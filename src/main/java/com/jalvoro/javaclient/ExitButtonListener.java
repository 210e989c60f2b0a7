/*
 * Forwards Exit button clicks to the dialog's onExit, which unmarks all extra devices and then
 * disposes the dialog.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExitButtonListener implements ActionListener {

    final VirtualMediaDialog owner;

    ExitButtonListener(VirtualMediaDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.onExit(e);
    }   
}
