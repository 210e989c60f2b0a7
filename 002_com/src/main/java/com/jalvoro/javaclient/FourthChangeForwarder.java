/*
 * Passes each change event it receives to MainFrame.access$800 on the frame given at construction.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class FourthChangeForwarder implements ChangeListener {
   final MainFrame owner;

   FourthChangeForwarder(MainFrame frame) {
      this.owner = frame;
   }

   @Override
   public void stateChanged(ChangeEvent event) {
      MainFrame.access$800(this.owner, event);
   }
}
