/*
 * Forwards each componentShown event to the macro dialog given at construction by calling that
 * dialog's onShown method.
 */
package com.jalvoro.javaclient;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ComponentShownListener extends ComponentAdapter
{
    final MacroDialog frame;

    ComponentShownListener(MacroDialog frame)
    {
        this.frame = frame;
    }

    public void componentShown(ComponentEvent e)
    {
        frame.onShown();
    }
}
