/*
 * Cancel-button handler that closes the owning import dialog and imports nothing.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MacroImportCancelListener implements ActionListener
{
    final MacroImportDialog dialog;

    MacroImportCancelListener(MacroImportDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.closeDialog();
    }
}
