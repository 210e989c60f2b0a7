/*
 * Forwards up-arrow clicks to the dialog's moveUp, which swaps the selected media row with the one
 * above it.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MoveUpListener implements ActionListener {

    final VirtualMediaDialog owner;

    MoveUpListener(VirtualMediaDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.moveUp(e);
    }
}
