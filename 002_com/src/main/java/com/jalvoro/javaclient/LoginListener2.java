package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LoginListener2 implements ActionListener 
{
   final ConnectDialog owner;

   LoginListener2(ConnectDialog $this)
   {
      owner = $this;
   }

   @Override
   public void actionPerformed(ActionEvent e) 
   {
      owner.doConnect(e);
   }
}
