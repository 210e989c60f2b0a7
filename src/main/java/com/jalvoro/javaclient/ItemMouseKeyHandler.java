package com.jalvoro.javaclient;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

/**
 * Toggles the check box of a toolbar item in the customize dialog's list
 * when the item is clicked or the space key is pressed on it.
 */
class ItemMouseKeyHandler extends MouseAdapter implements KeyListener {

    final JList list;
    final boolean[] selection;

    ItemMouseKeyHandler(JList list, boolean[] selection) {
        this.list = list;
        this.selection = selection;
    }

    void toggle(int index) {
        if (index < 0 || index >= selection.length) {
            return;
        }
        selection[index] = !selection[index];
        list.repaint(list.getCellBounds(index, index));
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        int index = list.locationToIndex(e.getPoint());
        if (index != -1 && list.getCellBounds(index, index).contains(e.getPoint())) {
            toggle(index);
        }
    }

    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_SPACE) {
            toggle(list.getSelectedIndex());
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
}
