package com.jalvoro.javaclient;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listens for server table row selection.
 */
class ServerSelectionListener implements ListSelectionListener {

    final LoginWindow window;

    ServerSelectionListener(LoginWindow window) {
        this.window = window;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            return;
        }
        ListSelectionModel lsm = (ListSelectionModel)e.getSource();
        int selected = lsm.getMinSelectionIndex();

        if (selected >= 0) {
            FileInfo entry = (FileInfo)window.entries.get(selected);

            if (entry != null) {
                window.ipField.setText(entry.extension);
                window.portField2.setText(entry.path);
            }
        }
    }
}
