/*
 * Resets the layer manager when run; SessionController posts it to the Swing event thread.
 */
package com.jalvoro.javaclient;

class ScreenResetTask implements Runnable
{
   final SessionController controller;

   ScreenResetTask(SessionController controller)
   {
    this.controller = controller;
   }

   public void run()
   {
    LayerManager.getInstance().reset();
   }
}
