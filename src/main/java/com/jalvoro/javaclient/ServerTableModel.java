package com.jalvoro.javaclient;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Table model for the table of discovered server entries.
 */
class ServerTableModel extends DefaultTableModel {

    Vector entries;
    boolean showStatusColumn = false;
    final BaseFrame frame;

    ServerTableModel(BaseFrame frame, Vector entries, String[] columnNames) {
        super(columnNames, 0);
        this.frame = frame;
        if (columnNames.length > 2 && columnNames[2].length() > 1) {
            this.showStatusColumn = true;
        }
        this.entries = entries;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    @Override
    public int getRowCount() {
        if (entries == null) {
            return 0;
        }
        return entries.size();
    }

    @Override
    public Object getValueAt(int row, int col) {
        if (entries == null) {
            return null;
        }
        if (row >= entries.size()) {
            return null;
        }
        FileInfo info = (FileInfo) entries.get(row);

        if (info != null) {
            if (col == 0) {
                return info.name;
            }
            if (col == 1) {
                if ((info.mode & 0x8000) == 0 && info.description != null && !info.description.equals("")) {
                    return info.extension + "(" + info.description + ")";
                } else {
                    return info.extension;
                }
            }
            if (col == 2) {
                if (this.showStatusColumn) {
                    if (info.flags != 0) {
                        return "In use";
                    } else {
                        return "Available";
                    }
                } else {
                    return null;
                }
            }
        }
        return null;
    }

}
