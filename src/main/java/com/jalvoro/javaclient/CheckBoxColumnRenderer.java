/*
 * Draws a table cell whose value is a String label as one check box, ticked only when every row of
 * that column holds Boolean true. The same JCheckBox instance is reconfigured and returned on each
 * render call. toggleSelection flips the tick that was last drawn.
 */
package com.jalvoro.javaclient;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class CheckBoxColumnRenderer extends DefaultTableCellRenderer {
    private JCheckBox checkBox = new JCheckBox();
    private boolean allChecked = false;

    /**
     * Returns true only if every row holds Boolean.TRUE in col. The first non-Boolean or false
     * value stops the scan. A table with no rows yields true, because the loop never runs.
     */
    private boolean isColumnAllChecked(int col, JTable table) {
        boolean allChecked = true;
        for (int ixt = 0; ixt < table.getModel().getRowCount(); ixt++) {
            Object o = table.getValueAt(ixt, col);
            if (!(o instanceof Boolean) || allChecked != ((Boolean) o).booleanValue()) {
                allChecked = false;
                break;
            }
        }
        return allChecked;
    }

    @Override // javax.swing.table.DefaultTableCellRenderer, javax.swing.table.TableCellRenderer
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The tick is recomputed from the column data on every paint, so it follows edits made
        // elsewhere.
        this.allChecked = isColumnAllChecked(column, table);
        this.checkBox.setSelected(this.allChecked);
        this.checkBox.setText((String) value);
        this.checkBox.setBorder(BorderFactory.createBevelBorder(0));
        this.checkBox.setBorderPainted(true);
        // SwingConstants.RIGHT (4) puts the label to the right of the box, and LEFT (2) aligns the
        // whole component to the left.
        this.checkBox.setHorizontalTextPosition(4);
        this.checkBox.setHorizontalAlignment(2);
        // Greyed out when the table has no rows, even though isColumnAllChecked then reports true.
        this.checkBox.setEnabled(table.getRowCount() > 0);
        return this.checkBox;
    }

    /**
     * Inverts the tick on the shared box and returns the new state. Table values are not touched,
     * so the next render recomputes the tick from the column.
     */
    public boolean toggleSelection() {
        this.allChecked = !this.checkBox.isSelected();
        this.checkBox.setSelected(this.allChecked);
        return this.allChecked;
    }
}
