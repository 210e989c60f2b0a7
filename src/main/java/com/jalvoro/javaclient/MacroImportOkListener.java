package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MacroImportOkListener implements ActionListener
{
    final MacroImportDialog dialog;

    MacroImportOkListener(MacroImportDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.applyMacros();
    }
}
