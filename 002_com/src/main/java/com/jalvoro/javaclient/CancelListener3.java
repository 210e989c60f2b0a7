/*
 * Closes the import dialog it was built with whenever its action fires, such as a click on that
 * dialog's Cancel button.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelListener3
    implements ActionListener
{
    final MacroImportDialog dialog;

    CancelListener3(MacroImportDialog dialog)
    {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e)
    {
        dialog.closeDialog();
    }
}
