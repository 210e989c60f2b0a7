package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToolbarActionListener implements ActionListener
{
   final ViewToolbar owner;

   ToolbarActionListener(ViewToolbar $this)
   {
      owner = $this;
   }

   @Override
   public void actionPerformed(ActionEvent event) 
   {
      owner.onAction(event);
   }
}
