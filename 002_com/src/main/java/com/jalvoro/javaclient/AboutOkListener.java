/*
 * Sends the About dialog's OK click through AboutDialog.access$100, which hides and disposes that
 * dialog.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AboutOkListener implements ActionListener {
   final AboutDialog owner;

   AboutOkListener(AboutDialog dialog) {
      this.owner = dialog;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      AboutDialog.access$100(this.owner, event);
   }
}
