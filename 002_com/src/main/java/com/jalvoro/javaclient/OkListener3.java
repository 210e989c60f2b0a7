package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Runs the import dialog's applyImport whenever its action fires, such as a click on that dialog's
 * OK button.
 */
class OkListener3
    implements ActionListener
{
    final MacroImportDialog dialog;

    OkListener3(MacroImportDialog dialog)
    {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e)
    {
        dialog.applyImport();
    }
}
