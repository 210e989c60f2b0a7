/*
 * Performs one delayed layout pass: on its tick it lays out and resizes the viewer window, then
 * stops the applet's timer so it does not fire again.
 */
package com.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;

class TimerTickListener implements ActionListener
{
    final MyApplet applet;
    
    TimerTickListener( MyApplet inApplet )
    {
        applet = inApplet;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // mainWindow is not checked here because the timer is only started after start has
        // assigned it.
        applet.mainWindow.layoutContent( (ComponentEvent)null );
        applet.mainWindow.onResize( (ComponentEvent)null );
        applet.refreshTimer.stop();
    }
}
