/*
 * Mouse handler on the import table's header that sends each click to MacroDialog.toggleSelectAll
 * with the import dialog's table.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TableHeaderMouseListener extends MouseAdapter
{
    final MacroImportDialog dialog;

    TableHeaderMouseListener(MacroImportDialog dialog) {
        this.dialog = dialog;
    }

    public void mouseClicked(MouseEvent e) {
        MacroDialog.toggleSelectAll(dialog.macroTable, e);
    }
}
