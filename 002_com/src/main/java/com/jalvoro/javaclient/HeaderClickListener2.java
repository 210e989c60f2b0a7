/*
 * Sends each mouse click on the import dialog's table header to MacroDialog.handleTableClick with
 * that dialog's table, so both dialogs share one click handler.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class HeaderClickListener2
    extends MouseAdapter
{
    final MacroImportDialog dialog;

    HeaderClickListener2(MacroImportDialog dialog)
    {
        this.dialog = dialog;
    }

    public void mouseClicked(MouseEvent e)
    {
        MacroDialog.handleTableClick(dialog.table, e);
    }
}
