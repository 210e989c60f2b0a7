package com.jalvoro.javaclient;

class ConnectionCheckTask implements Runnable
{
   final SessionController controller;

   ConnectionCheckTask(SessionController controller)
   {
    this.controller = controller;
   }

   public void run()
   {
    int errorCode = this.controller.reportConnectionError();
    if (errorCode != 1)
      ThreadUtil.exitApp(0);
   }
}
