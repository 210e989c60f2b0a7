/*
 * Action listener that routes every event unchanged to dispatchAction on the ControlToolBar given
 * at construction.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlToolBarActionListener implements ActionListener
{
    final ControlToolBar owner;

    ControlToolBarActionListener(ControlToolBar owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.dispatchAction(e);
    }
}
