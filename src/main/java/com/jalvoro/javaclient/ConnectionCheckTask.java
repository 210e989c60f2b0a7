/*
 * Shows any pending message from the viewer controller, then exits the process with status 0
 * unless that call returns 1.
 */
package com.jalvoro.javaclient;

class ConnectionCheckTask implements Runnable
{
   final ViewerController controller;

   ConnectionCheckTask(ViewerController controller)
   {
    this.controller = controller;
   }

   public void run()
   {
    int errorCode = this.controller.showPendingMessage();
    if (errorCode != 1)
      AppUtils.exitProcess(0);
   }
}
