package com.jalvoro.javaclient;

import java.awt.Container;

import javax.swing.SwingUtilities;

class UiRefreshTask implements Runnable
{
   final Container container;
   final ServerConnectPanel owner;

   UiRefreshTask(ServerConnectPanel $this, Container container)
   {
      owner = $this;
      this.container = container;
   }

   @Override
   public void run()
   {
      SwingUtilities.updateComponentTreeUI(container);
   }
}
