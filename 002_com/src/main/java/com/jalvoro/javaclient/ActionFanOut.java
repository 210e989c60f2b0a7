package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

final class ActionFanOut extends AbstractAction                                           
{
   final ActionListener[] listeners;

   ActionFanOut(ActionListener[] listeners) 
   {
      super();
      this.listeners = listeners;
   }

   @Override
   public void actionPerformed(ActionEvent e) 
   {
      if (listeners.length > 0)
         listeners[0].actionPerformed(e);
   }
}
