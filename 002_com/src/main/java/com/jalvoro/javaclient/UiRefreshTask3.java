package com.jalvoro.javaclient;

import javax.swing.SwingUtilities;

class UiRefreshTask3 implements Runnable
{
   final SessionController controller;

   UiRefreshTask3(SessionController controller)
   {
    this.controller = controller;
   }

   public void run()
   {
    if (this.controller.display != null)
     SwingUtilities.updateComponentTreeUI(this.controller.display);
   }
}
