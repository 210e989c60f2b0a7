/*
 * Passes macroList's current selected index to KeyboardPanel.selectMacro whenever the action
 * fires, so the panel follows the list choice.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectionListener implements ActionListener {
    final KeyboardPanel panel;

    SelectionListener(KeyboardPanel keyboardPanel) {
        this.panel = keyboardPanel;
    }

    @Override // java.awt.event.ActionListener
    public void actionPerformed(ActionEvent actionEvent) {
        int selectedIndex = this.panel.macroList.getSelectedIndex();
        this.panel.selectMacro(selectedIndex);
    }
}
