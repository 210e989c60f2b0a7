/*
 * Forwards Remove button clicks to the dialog's removeSelected, which drops the selected media row
 * and frees any extra device it claimed.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoveButtonListener implements ActionListener {

    final VirtualMediaDialog owner;

    RemoveButtonListener(VirtualMediaDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.removeSelected(e);
    }
}
