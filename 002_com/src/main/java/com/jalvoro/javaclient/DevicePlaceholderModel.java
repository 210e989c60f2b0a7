/*
 * List model holding five fixed strings. ControlPanelDialog installs it in initComponents, and
 * loadSettings then replaces the list data with the filtered toolbar buttons.
 */
package com.jalvoro.javaclient;

import javax.swing.AbstractListModel;

class DevicePlaceholderModel extends AbstractListModel {

    String[] items = {"Item 1", "Item 2", "Item 3", "Item 4",
        "Item 5"};

    final ControlPanelDialog dialog;

    DevicePlaceholderModel(ControlPanelDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public Object getElementAt(int i) {
        return items[i];
    }
}
