/*
 * Hides the macro dialog when the user closes it, instead of letting the window be disposed.
 */
package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MacroWindowListener extends WindowAdapter
{
   final MacroDialog2 dialog;

   MacroWindowListener(MacroDialog2 dialog)
   {
    super();
    this.dialog = dialog;
   }

   public void windowClosing(WindowEvent event)
   {
    this.dialog.hideDialog();
   }
}
