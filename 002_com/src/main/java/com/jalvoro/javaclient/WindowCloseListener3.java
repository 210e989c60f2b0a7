package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Turns a window-closing event into a call to closeWindow on the macro dialog given at
 * construction.
 */
class WindowCloseListener3 extends WindowAdapter
{
    final MacroDialog frame;
    WindowCloseListener3(MacroDialog frame)
    {
        this.frame = frame;
    }

    public void windowClosing(WindowEvent e)
    {
        frame.closeWindow();
    }
}
