/*
 * Forwards down-arrow clicks to the dialog's moveDown, which swaps the selected media row with the
 * one below it.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MoveDownListener implements ActionListener {

    final VirtualMediaDialog owner;

    MoveDownListener(VirtualMediaDialog owner) {
        this.owner = owner;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        owner.moveDown(e);
    }
}
