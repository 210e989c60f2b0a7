/*
 * On each action, refreshes the panel, then applies the group selection and after that the macro
 * selection. The macro index is read only after selectGroup runs, so it reflects whatever state
 * selectGroup leaves macroList in.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectionRefreshListener implements ActionListener {
    final KeyboardPanel panel;

    SelectionRefreshListener(KeyboardPanel keyboardPanel) {
        this.panel = keyboardPanel;
    }

    @Override // java.awt.event.ActionListener
    public void actionPerformed(ActionEvent actionEvent) {
        this.panel.refresh();
        int selectedIndex = this.panel.groupList.getSelectedIndex();
        this.panel.selectGroup(selectedIndex);
        int selectedIndex2 = this.panel.macroList.getSelectedIndex();
        this.panel.selectMacro(selectedIndex2);
    }
}
