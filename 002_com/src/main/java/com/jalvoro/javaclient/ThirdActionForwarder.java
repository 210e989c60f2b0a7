/*
 * Passes each action event it receives to MainFrame.access$400 on the frame given at construction.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ThirdActionForwarder implements ActionListener {
   final MainFrame owner;

   ThirdActionForwarder(MainFrame frame) {
      this.owner = frame;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      MainFrame.access$400(this.owner, event);
   }
}
