/*
 * Forwards Add button clicks to the dialog's static onAddButton handler, which pops up a freshly
 * built menu of media to add.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddButtonListener implements ActionListener {

    final VirtualMediaDialog owner;

    AddButtonListener(VirtualMediaDialog owner) {
        this.owner = owner;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        VirtualMediaDialog.onAddButton(owner, e);
    }
    
}
