package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoteViewListener2 implements ActionListener 
{
   final ConnectDialog owner;

   RemoteViewListener2(ConnectDialog $this)
   {
      owner = $this;
   }

   @Override
   public void actionPerformed(ActionEvent e) 
   {
      owner.onCancel(e);
   }
}
