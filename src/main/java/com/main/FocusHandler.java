/*
 * Forwards applet focus changes to the viewer window: gaining focus enables its key hook, and
 * losing focus is handled as a window deactivation.
 */
package com.main;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;

class FocusHandler implements FocusListener {
    final MyApplet applet;

    FocusHandler(MyApplet inApplet) {
        applet = inApplet;
    }

    @Override
    public void focusGained(FocusEvent e) {
        // mainWindow stays null until start connects successfully, so earlier focus events do
        // nothing.
        if (applet.mainWindow != null) {
            applet.mainWindow.enableKeyHook((WindowEvent) null);
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (applet.mainWindow != null) {
            applet.mainWindow.onWindowDeactivated((WindowEvent) null);
        }
    }
}
