/*
 * Swing action that forwards each event only to the first listener in the array it was given;
 * later listeners are never called, and an empty array makes it do nothing.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

final class DelegatingAction extends AbstractAction {

    DelegatingAction(ActionListener actionlistener[])
    {
        listeners = actionlistener;
    }

    public void actionPerformed(ActionEvent e)
    {
        if(listeners.length > 0)
            listeners[0].actionPerformed(e);
    }

    final ActionListener listeners[];
}
