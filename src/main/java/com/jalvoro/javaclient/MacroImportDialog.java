/*
 * Modal dialog that lists macros offered for import, lets the user tick which ones to take, and
 * merges the ticked ones into HotkeyManager's secondary entry list. setMacros fills the list. The
 * OK listener calls applyMacros, which checks each ticked macro for a name clash and for hotkey
 * conflicts, then adds it, replaces an existing one, or reports the conflict. The Cancel listener
 * closes the dialog without changes. Clicking the table header toggles selection through
 * MacroDialog.
 */
package com.jalvoro.javaclient;

import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class MacroImportDialog extends JDialog
{
    /**
     * Set by setMacros; applyMacros reads it, so setMacros must come first.
     */
    public Vector pendingMacros;

    JButton okButton = new JButton("OK");
    JButton cancelButton = new JButton("Cancel");

    JScrollPane tableScroll = new JScrollPane();
    JTable macroTable = new JTable();

    HotkeyManager manager = HotkeyManager.getInstance();

    /**
     * Created with no owning MacroDialog, so name-edit errors in this table are not shown to the
     * user.
     */
    protected MacroTableModel model = new MacroTableModel(null);

    public MacroImportDialog(JDialog parent) {
        super(parent, true);

        // COLUMNS is a static array in MacroTableModel, so this rename of column 1 to "Select"
        // also applies to every other MacroTableModel in the program.
        model.setColumnName(1, "Select");


        okButton.setBounds(270, 332, 90, 25);
        cancelButton.setBounds(370, 332, 90, 25);

        okButton.addActionListener(new MacroImportOkListener(this));
        cancelButton.addActionListener(new MacroImportCancelListener(this));

        macroTable.getTableHeader().setReorderingAllowed(false);
        macroTable.setAutoCreateColumnsFromModel(false);
        macroTable.setModel(model);

        tableScroll.setSize(550, 150);
        tableScroll.getViewport().add(macroTable);
        tableScroll.setBounds(15, 15, 445, 310);

        MacroDialog.buildColumnRange(macroTable, 1, 5);

        // With a null layout the setBounds values above are absolute pixel positions inside the
        // dialog.
        getContentPane().setLayout(null);
        getContentPane().add(tableScroll);
        getContentPane().add(okButton);
        getContentPane().add(cancelButton);

        macroTable.getTableHeader().addMouseListener(new TableHeaderMouseListener(this));
    }

    final void applyMacros() {
        int count = pendingMacros.size();
        for (int i=0; i < count; i++)
        {
            Macro mi = (Macro)pendingMacros.get(i);
            int state = mi.getState();

            // only selected macros are imported
            if (state == 0)
                continue;

            // Computed before the name lookup so the same result serves both the replace branch
            // and the add branch.
            boolean hasConflicts = manager.conflictsAnywhere(mi);

            int index = findMacroIndex(mi);
            if (index >= 0)
            {
                Object[] aOptions = { "Yes", "No" };
                // The default button is "No", so pressing Enter keeps the existing macro.
                int result = JOptionPane.showOptionDialog(this, "Macro " + mi.name + " already exist.\n Do you want to replace it?",
                        "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, aOptions, aOptions[1]);
                if (result == JOptionPane.YES_OPTION)
                {
                    if (hasConflicts)
                    {
                        // The index from findMacroIndex points into this same secondary list, so
                        // pri is the macro that would be replaced.
                        Macro pri = (Macro)manager.getSecondaryEntries().get(index);
                        // When hasConflict returns false for the old and new hotkeys, the conflict
                        // is shown and this macro is skipped without replacing anything.
                        if (!manager.hasConflict(pri.getHotkeys(), mi.getHotkeys(), pri.isFlagged()))
                        {

                            MacroDialog.showHotkeyConflict(this, mi);
                            continue;
                        }

                    }

                    // Replaces the entry in place, so the macro keeps its position in the list.
                    manager.getSecondaryEntries().setElementAt(mi, index);
                }
            }
            else
            {

                // A new macro whose hotkeys conflict is only reported and is never added.
                if (hasConflicts)
                {

                    MacroDialog.showHotkeyConflict(this, mi);
                }
                else
                {

                    manager.getSecondaryEntries().add(mi);
                }
            }
        }

        this.dispose();

        // A single refresh after the loop applies all additions and replacements together.
        manager.refresh();
    }

    /**
     * Returns the index of the first secondary entry whose name equals mi's name, with case
     * counting, or -1 if there is none; for example names [a, B] and mi named "b" give -1.
     */
    private int findMacroIndex(Macro mi)
    {
        Vector macros = manager.getSecondaryEntries();

        int size = macros.size();
        for (int i=0; i < size; i++)
        {
            Macro m = (Macro)macros.get(i);
            if (m.getName().equals(mi.getName()))
            {
                return i;
            }
        }

        return -1;
    }

    final void closeDialog() {
        this.dispose();
    }

    void setMacros(Vector macroList) {
        this.pendingMacros = macroList;
        model.setMacros(this.pendingMacros);
    }
}
