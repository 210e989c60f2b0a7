/*
 * Action handler that passes each event on to the owner dialog's handleAction.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SecondaryActionListener implements ActionListener
{
    final MacroDialog owner;

    SecondaryActionListener(MacroDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.handleAction(e);
    }
}
