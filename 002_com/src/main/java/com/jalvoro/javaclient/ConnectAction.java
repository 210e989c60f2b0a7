package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ConnectAction extends AbstractAction  
{
   final ConnectDialog owner;

   ConnectAction(ConnectDialog $this)
   {
      owner = $this;
   }

   @Override
   public void actionPerformed(ActionEvent e) 
   {
      String host = (String)owner.hostCombo.getEditor().getItem();

      if (owner.loginButton.isEnabled() && host != null && host.length() > 0 && 
         owner.portField.getText().length() > 0)
         owner.doConnect(e);
   }
}
