/*
 * Refreshes the look and feel of the controller's parent window, when one exists, across its whole
 * component tree.
 */
package com.jalvoro.javaclient;

import javax.swing.SwingUtilities;

class ParentWindowRefreshTask implements Runnable
{
   final ViewerController controller;

   ParentWindowRefreshTask(ViewerController controller)
   {
    this.controller = controller;
   }

   public void run()
   {
    if (this.controller.parentWindow != null)
     SwingUtilities.updateComponentTreeUI(this.controller.parentWindow);
   }
}
