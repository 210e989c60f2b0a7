/*
 * Read-only table model that shows a Vector of KeyStroke2 entries in two columns: a label made
 * from the stroke's event type and key name, and the stroke's interval. setRows swaps in a new
 * Vector and tells listeners to reload, and getRowCount reads rows.size() directly, so rows must
 * be set before the table asks for its size.
 */
package com.jalvoro.javaclient;

import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * <p>Description: Key列表的模型类</p>
 */

public class KeyTableModel
    extends AbstractTableModel
{
    public final static ColumnInfo[] COLUMNS =
        new ColumnInfo[]
        {
        new ColumnInfo("Key", 100, SwingConstants.LEFT),
        new ColumnInfo("Time Interval", 80, SwingConstants.LEFT)};

    protected Vector rows;
    boolean visible = true;

    public KeyTableModel()
    {
    }

    public void setRows(Vector rows)
    {
        this.rows = rows;
        fireTableDataChanged();
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public int getColumnCount()
    {
        return COLUMNS.length;
    }

    public String getColumnName(int col)
    {
        // Header text is the column's title passed through the Translator, so headers follow the
        // current language.
        return Translator.getInstance().translate(COLUMNS[col].title);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }

    public Object getValueAt(int row, int col)
    {
        // Rows outside the Vector yield an empty string instead of throwing.
        if (row < 0 || row >= getRowCount())
        {
            return "";
        }
        KeyStroke2 stroke = (KeyStroke2) rows.elementAt(row);
        switch (col)
        {
            case 0:
                String pressed = "";
                // Type 32769 gives a "Pressed " prefix, 32770 gives "Released ", and any other
                // type a single space, so the key name always follows a prefix.
                if (stroke.eventType == 32769)
                {
                    pressed = "Pressed ";
                }
                else if (stroke.eventType == 32770)
                {
                    pressed = "Released ";
                }
                else
                {
                    pressed = " ";
                }
                return pressed + HotkeyManager.keyName(stroke.keyCode);
            case 1:
                return new Integer(stroke.interval);
            default:
                return "";
        }
    }

}
