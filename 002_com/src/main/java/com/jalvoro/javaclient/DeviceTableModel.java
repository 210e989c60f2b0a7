/*
 * Shows the dialog's list of mount entries as a three-column table, reading column names, rows and
 * device titles directly from the dialog's fields. An edit to the first column toggles the entry's
 * write bit.
 */
package com.jalvoro.javaclient;

import javax.swing.table.AbstractTableModel;

//the Device Table Model of the table that shows the mount list
class DeviceTableModel extends AbstractTableModel {

    final VirtualMediaDialog dialog;

    DeviceTableModel(final VirtualMediaDialog vd) {
        dialog = vd;
    }

    @Override
    public int getColumnCount() {
        return dialog.columnNames.length;
    }

    @Override
    public String getColumnName(int col) {
        return dialog.columnNames[col];
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        VMData data = (VMData) dialog.entries.get(row);
        if (data != null && column == 0) {
            // The edited value is ignored: each edit flips bit 1 of mode, so mode 2 becomes 3 and
            // mode 3 becomes 2.
            if ((data.mode & 1) != 0) {
                data.mode &= ~1;
            } else {
                data.mode |= 1;
            }
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        VMData data = (VMData) dialog.entries.get(row);
        if (column == 1) {
            if (data.type != 2) {
                return DeviceManager.typeName(data.type);
            }
            // Type 2 rows show the title of the device list the dialog last fetched.
            return dialog.devices.title;
        }
        if (column == 2) {
            return data.path;
        }
        if (column == 0) {
            // Gives -1 for entries that cannot be written, 1 when the write bit is set and 0
            // otherwise, which are the three states CheckBoxCellRenderer draws.
            int val = 0;
            int mode = data.mode;
            if (!data.able2Write) {
                val = -1;
            } else {
                if ((mode & 1) != 0) {
                    val = 1;
                }
            }
            return new Integer(val);
        }
        return "test";
    }

    @Override
    public int getRowCount() {
        return dialog.entries.size();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        VMData data = (VMData) dialog.entries.get(row);
        if (column == 0 && data.able2Write) {
            return true;
        }
        return false;
    }
}
