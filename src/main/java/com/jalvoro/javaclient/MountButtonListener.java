/*
 * Forwards Mount button clicks to the dialog's onMount, which checks the chosen media list and
 * asks the manager to start it.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MountButtonListener implements ActionListener {

    final VirtualMediaDialog owner;

    MountButtonListener(VirtualMediaDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.onMount(e);
    }   
}
