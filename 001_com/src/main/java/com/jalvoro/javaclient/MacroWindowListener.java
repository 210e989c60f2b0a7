package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MacroWindowListener extends WindowAdapter {

   final MacroDialog dialog;

   MacroWindowListener(MacroDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void windowClosing(WindowEvent e) {
    // hide the dialog when the user clicks its close button
      dialog.hideDialog();
   }
}
