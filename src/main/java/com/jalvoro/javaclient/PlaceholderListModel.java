/*
 * Supplies a fixed list of five placeholder strings until loadSettings replaces the list's
 * contents with the permitted dock items. getElementAt expects indexes 0 to 4.
 */
package com.jalvoro.javaclient;

import javax.swing.AbstractListModel;

class PlaceholderListModel extends AbstractListModel {

    String[] items = {
        "Item 1",
        "Item 2",
        "Item 3",
        "Item 4",
        "Item 5"
    };
    final ControlPanelCustomizeDialog owner;

    PlaceholderListModel(ControlPanelCustomizeDialog owner) {
        this.owner = owner;
    }

    public int getSize() {
        return items.length;
    }

    public Object getElementAt(int index) {
        return items[index];
    }
}
