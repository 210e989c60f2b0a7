/*
 * Modal dialog that lists candidate macros with a checkbox column; OK merges the checked ones into
 * HotkeyManager's secondary hotkey list, and Cancel just closes. setMacros must run before OK is
 * pressed, because applyImport reads the macros Vector. Macros are matched to existing entries by
 * name: a match asks whether to replace it, a new name is appended, and a hotkey conflict is
 * reported instead of stored.
 */
package com.jalvoro.javaclient;

import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * <p>Description: 宏指令导入窗口</p>
 */

public class MacroImportDialog
    extends JDialog
{
    public Vector macros;

    JButton okButton = new JButton("OK");
    JButton cancelButton = new JButton("Cancel");
    JScrollPane scrollPane = new JScrollPane();
    JTable table = new JTable();
    HotkeyManager manager = HotkeyManager.getInstance();

    /**
     * No owner dialog is passed, so the table's invalid-name and duplicate-name messages are not
     * shown here.
     */
    protected MacroTableModel model = new MacroTableModel(null);

    public MacroImportDialog(JDialog owner)
    {
        super(owner, true);

        // COLUMNS is static, so this title change reaches every MacroTableModel.
        model.setColumnName(1, Translator.getInstance().translate("Select"));
        okButton.setBounds(270, 332, 90, 25);
        cancelButton.setBounds(370, 332, 90, 25);
        okButton.addActionListener(new OkListener3(this));
        cancelButton.addActionListener(new CancelListener3(this));

        table.getTableHeader().setReorderingAllowed(false);
        // Keeps the columns set up by configureColumns instead of rebuilding them from the model.
        table.setAutoCreateColumnsFromModel(false);
        table.setModel(model);
        scrollPane.setSize(550, 150);
        scrollPane.getViewport().add(table);

        scrollPane.setBounds(15, 15, 445, 310);

        MacroDialog.configureColumns(table, 1, 5);
        getContentPane().setLayout(null);
        getContentPane().add(scrollPane);

        getContentPane().add(okButton);
        getContentPane().add(cancelButton);

        AppContext.getInstance().getManager().applyStyle(getContentPane());

        table.getTableHeader().addMouseListener(new HeaderClickListener2(this));
    }

    /**
     * Any non-zero state means the macro is checked; macros with state 0 are skipped.
     */
    final void applyImport()
    {
        int n = macros.size();
        for (int i = 0; i < n; ++i)
        {
            Macro m = (Macro) macros.get(i);
            if (m.getState() != 0)
            {
            	boolean conflict = manager.isConflicting(m);
            	int j = findMacroIndex(m);
            	if (j >= 0)
            	{
            		Object[] options = { "Yes", "No" };
            		// The prompt defaults to "No"; declining leaves the existing macro in place.
            		if (JOptionPane.showOptionDialog(this,
							"Macro "+m.name+" already exist.\n Do you want to replace it?", "Confirm",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, options, options[1])== JOptionPane.YES_OPTION)
            		{
            			if (conflict)
            			{
            				// A conflicting replacement goes ahead only when keysOverlap is true
            				// for the old and new hotkeys; otherwise the conflict is reported and
            				// the macro skipped.
            				Macro oldm = (Macro)manager.getSecondaryHotkeys().get(j);
            				if (!manager.keysOverlap(oldm.getHotkeys(), m.getHotkeys(), oldm.isEnabled()))
            				{
            					MacroDialog.reportConflict(this, m);
            					continue;
            				}
            			}
            			manager.getSecondaryHotkeys().setElementAt(m,j);
            		}
            	}
            	else
            	{
            		if (conflict)
                	{
            			MacroDialog.reportConflict(this, m);
                	}
            		else
            		{
            			manager.getSecondaryHotkeys().add(m);
            		}
            	}
            }
        }
        // The dialog closes before refreshAll, so hotkeys are refreshed once after all merges.
        dispose();
        manager.refreshAll();
    }
    
    /**
     * Returns the index of the first secondary macro with the same name, or -1 when there is none.
     */
    private int findMacroIndex(Macro m)
    {
    	Vector secmacros = manager.getSecondaryHotkeys();
        int size = secmacros.size();
        for (int i = 0; i < size; ++i)
        {
            Macro oldm = (Macro) secmacros.get(i);
            if (oldm.getName().equals(m.getName()))
            {
                return i;
            }
        }
        return -1;
    }

    final void closeDialog()
    {
        dispose();
    }

    void setMacros(Vector macros)
    {
        this.macros = macros;
        model.setMacros(this.macros);
    }

}
