/*
 * Passes each change event it receives to MainFrame.handleSecondChange on the frame given at
 * construction.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SecondChangeForwarder implements ChangeListener {
   final MainFrame owner;

   SecondChangeForwarder(MainFrame frame) {
      this.owner = frame;
   }

   @Override
   public void stateChanged(ChangeEvent event) {
      this.owner.handleSecondChange(event);
   }
}
