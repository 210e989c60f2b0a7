package com.jalvoro.javaclient;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Draws each toolbar item of the customize dialog's list as a check box
 * that shows whether the item is displayed on the control toolbar.
 */
class ItemCellRenderer extends JCheckBox implements ListCellRenderer {

    final boolean[] selection;

    ItemCellRenderer(boolean[] selection) {
        this.selection = selection;
        setOpaque(true);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }
        setFont(list.getFont());
        setEnabled(list.isEnabled());

        DockItem item = (DockItem) value;
        setText(Localizer.getInstance().translate(item.button.getToolTipText()));
        setSelected(index >= 0 && index < selection.length && selection[index]);
        return this;
    }
}
