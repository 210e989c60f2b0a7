/*
 * Forwards main viewer window events to the controller: closing runs closeWindow, and activation
 * or deactivation is passed to the viewer window's key handling.
 */
package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MainWindowListener extends WindowAdapter {

   final ViewerController controller;

   MainWindowListener(ViewerController controller) {
      this.controller = controller;
   }

   @Override
   public void windowClosing(WindowEvent e) {
      controller.closeWindow();
   }

   @Override
   public void windowActivated(WindowEvent event) {

      // ViewerController.clear sets viewerWindow to null, so these events are ignored after
      // teardown.
      if (controller.viewerWindow != null)
         controller.viewerWindow.enableKeyHook(event);
   }

   @Override
   public void windowDeactivated(WindowEvent event) {
      if (controller.viewerWindow != null)
         controller.viewerWindow.onWindowDeactivated(event);
   }
}
