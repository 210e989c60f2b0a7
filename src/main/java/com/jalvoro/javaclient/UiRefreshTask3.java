package com.jalvoro.javaclient;

import javax.swing.SwingUtilities;

class UiRefreshTask3 implements Runnable
{
   final ViewerController controller;

   UiRefreshTask3(ViewerController controller)
   {
    this.controller = controller;
   }

   public void run()
   {
    if (this.controller.parentWindow != null)
     SwingUtilities.updateComponentTreeUI(this.controller.parentWindow);
   }
}
