/*
 * Passes each action event it receives to MainFrame.access$300 on the frame given at construction.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SecondActionForwarder implements ActionListener {
   final MainFrame owner;

   SecondActionForwarder(MainFrame frame) {
      this.owner = frame;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      MainFrame.access$300(this.owner, event);
   }
}
