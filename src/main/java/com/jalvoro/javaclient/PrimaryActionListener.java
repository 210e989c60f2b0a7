/*
 * Action handler that passes each event on to the owner's buildKeys.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrimaryActionListener implements ActionListener
{
    final MacroDialog owner;

    PrimaryActionListener(MacroDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.buildKeys(e);
    }
}
