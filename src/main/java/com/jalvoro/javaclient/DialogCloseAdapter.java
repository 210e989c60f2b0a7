/*
 * Routes the dialog's window-closing event to the static onWindowClosing handler, which unmarks
 * every extra device entry before the window goes.
 */
package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogCloseAdapter extends WindowAdapter {

    final VirtualMediaDialog owner;

    DialogCloseAdapter(VirtualMediaDialog owner){
        super();
        this.owner = owner;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        VirtualMediaDialog.onWindowClosing(owner, e);
    }
}
