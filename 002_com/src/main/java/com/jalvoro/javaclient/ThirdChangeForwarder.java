/*
 * Passes each change event it receives to MainFrame.handleThirdChange on the frame given at
 * construction.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ThirdChangeForwarder implements ChangeListener {
   final MainFrame owner;

   ThirdChangeForwarder(MainFrame frame) {
      this.owner = frame;
   }

   @Override
   public void stateChanged(ChangeEvent event) {
      this.owner.handleThirdChange(event);
   }
}
