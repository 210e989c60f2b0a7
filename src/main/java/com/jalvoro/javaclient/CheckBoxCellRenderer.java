/*
 * Draws a table cell as a check box that is shared across cells, with its checked and enabled
 * states taken from the cell value. A Boolean sets the check mark. An Integer of -1, 0 or 1 gives
 * disabled, unchecked or checked.
 */
package com.jalvoro.javaclient;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {

    protected static Border emptyBorder;

    public CheckBoxCellRenderer() {
        // The border is static, so each new renderer replaces the one that all instances share.
        emptyBorder = new EmptyBorder(1, 2, 1, 2);
        setOpaque(true);
        setBorder(emptyBorder);
    }
    public CheckBoxCellRenderer(String txt) {
        emptyBorder = new EmptyBorder(1, 2, 1, 2);
        setOpaque(true);
        setBorder(emptyBorder);
        setText(txt);
    }
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        if (value instanceof Boolean) {
            setSelected(((Boolean) value).booleanValue());
        }
        // Other integers leave the enabled and checked states as the previous cell set them,
        // because the same component is reused.
        if (value instanceof Integer) {
            int val = ((Integer) value).intValue();
            if (val == -1) {
                setEnabled(false);
                setSelected(false);
            } else if (val == 0) {
                setEnabled(true);
                setSelected(false);
            } else if (val == 1) {
                setEnabled(true);
                setSelected(true);
            }
        }

        // Selection colours are used only when the cell is selected without focus. A focused cell
        // keeps the table colours and gets the focus border instead.
        setBackground(isSelected && !hasFocus
                ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected && !hasFocus
                ? table.getSelectionForeground() : table.getForeground());
        setFont(table.getFont());

        setBorder((hasFocus) ? UIManager.getBorder("Table.focusCellHighlightBorder")
                : emptyBorder);
        return this;
    }
}
