/*
 * Passes each action event it receives to MainFrame.access$200 on the frame given at construction.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FirstActionForwarder implements ActionListener {
   final MainFrame owner;

   FirstActionForwarder(MainFrame frame) {
      this.owner = frame;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      MainFrame.access$200(this.owner, event);
   }
}
