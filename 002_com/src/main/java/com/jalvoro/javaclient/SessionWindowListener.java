/*
 * Passes the viewer window's events to the session: closing the window runs the controller's close
 * handling, and gaining or losing focus switches the keyboard hook on or off.
 */
package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SessionWindowListener extends WindowAdapter
{
   final SessionController controller;

   SessionWindowListener(SessionController controller)
   {
    this.controller = controller;
   }

   public void windowClosing(WindowEvent event)
   {
    this.controller.handleWindowClose();
   }

   public void windowActivated(WindowEvent event)
   {
    // mainWindow is null after setQuality disposes the window, so each focus change checks it
    // first.
    if (this.controller.mainWindow != null)
     this.controller.mainWindow.enableHook(event);
   }

   public void windowDeactivated(WindowEvent event)
   {
    if (this.controller.mainWindow != null)
     this.controller.mainWindow.disableHook(event);
   }
}
