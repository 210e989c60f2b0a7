/*
 * Passes each change event it receives to MainFrame.access$500 on the frame given at construction.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class FirstChangeForwarder implements ChangeListener {
   final MainFrame owner;

   FirstChangeForwarder(MainFrame frame) {
      this.owner = frame;
   }

   @Override
   public void stateChanged(ChangeEvent event) {
      MainFrame.access$500(this.owner, event);
   }
}
