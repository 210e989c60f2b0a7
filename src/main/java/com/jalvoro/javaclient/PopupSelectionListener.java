package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

class PopupSelectionListener implements ActionListener {

    final ViewerWindow window;

    PopupSelectionListener(ViewerWindow window) {
        this.window = window;
    }

    public void actionPerformed(ActionEvent e) {
        window.triggerMacro(((JComboBox) e.getSource()).getSelectedIndex());
    }
}
