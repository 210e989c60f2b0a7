package com.jalvoro.javaclient;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ServerSelectionListener2 implements ListSelectionListener
{
   final ConnectDialog owner;

   ServerSelectionListener2(ConnectDialog $this) 
   {
      super();
      owner = $this;
   }

   @Override
   public void valueChanged(ListSelectionEvent e) 
   {
      if (e.getValueIsAdjusting())
         return;

      ListSelectionModel lsm = (ListSelectionModel)e.getSource();
      int firstIndex = lsm.getMinSelectionIndex();
      
      if (firstIndex >= 0) {
         HostInfo host = (HostInfo)owner.servers.get(firstIndex);
         if (host != null) {
            if ((host.flags & 0x8000) != 0)
               owner.hostCombo.getEditor().setItem(host.address);
            else
               owner.hostCombo.getEditor().setItem(host.address);
         }
      }
   }
}
