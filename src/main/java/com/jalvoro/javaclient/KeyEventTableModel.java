/*
 * Table model that shows a list of recorded key events read-only, one row per CellKey, with a key
 * column and a time-interval column. Rows come only from setRows, which replaces the list and
 * tells listening tables to reload.
 */
package com.jalvoro.javaclient;

import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class KeyEventTableModel extends AbstractTableModel
{
    public static final ColumnInfo[] COLUMNS = {
        new ColumnInfo("Key", 100, SwingConstants.LEFT),
        new ColumnInfo("Time Interval", 80, SwingConstants.LEFT),
    };

    /**
     * Stays null until setRows is called, and getRowCount dereferences it, so setRows must run
     * before a table queries the model.
     */
    protected Vector rows;

    boolean enabled = true;

    public void setRows(Vector data) {
        rows = data;
        fireTableDataChanged();
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return COLUMNS.length;
    }

    public String getColumnName(int col) {
        return COLUMNS[col].name;
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public Object getValueAt(int row, int col) {
        // A row outside 0..size-1 gives an empty string rather than an exception.
        if (row < 0 || row >= getRowCount()) {
            return "";
        }

        // Every element of rows must be a CellKey, or this cast throws ClassCastException.
        CellKey cell = (CellKey)rows.elementAt(row);

        switch (col) {

            case 0:
                {
                    String prefix;
                    // Only the exact flag values 0x8001 and 0x8002 get a word prefix; any other
                    // value gets a single space, so the key names still line up.
                    if (cell.flags == 0x8001) prefix = "Pressed ";
                    else if (cell.flags == 0x8002) prefix = "Released ";
                    else prefix = " ";

                    return prefix + HotkeyManager.keyName(cell.row);
                }

            case 1:
                // Shows the cell's code field as the interval value, boxed as an Integer.
                return new Integer(cell.code);

            default:
                return "";
        }
    }
}
