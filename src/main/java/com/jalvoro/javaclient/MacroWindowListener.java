package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MacroWindowListener extends WindowAdapter {

   final RecordWindow dialog;

   MacroWindowListener(RecordWindow dialog) {
      this.dialog = dialog;
   }

   @Override
   public void windowClosing(WindowEvent e) {
    // hide the dialog when the user clicks its close button
      dialog.hideDialog();
   }
}
