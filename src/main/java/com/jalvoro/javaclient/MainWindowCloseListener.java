/*
 * Window handler that calls the owner's closeEditor when the window is being closed.
 */
package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MainWindowCloseListener extends WindowAdapter
{
    final MacroDialog owner;

    MainWindowCloseListener(MacroDialog owner) {
        this.owner = owner;
    }

    public void windowClosing(WindowEvent e) {
        owner.closeEditor();
    }
}
