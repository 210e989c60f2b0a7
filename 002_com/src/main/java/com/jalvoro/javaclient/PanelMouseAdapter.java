/*
 * Forwards mouse presses, releases and exits to the KeyboardPanel. On enter, press and release it
 * also asks for keyboard focus on the panel's focusTarget, so keys typed after pointing at the
 * panel are delivered there.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PanelMouseAdapter extends MouseAdapter {
    final KeyboardPanel panel;

    PanelMouseAdapter(KeyboardPanel panel) {
        this.panel = panel;
    }

    @Override // java.awt.event.MouseAdapter, java.awt.event.MouseListener
    public void mouseEntered(MouseEvent mouseEvent) {
        // Marks the enter event consumed before focus is requested.
        mouseEvent.consume();
        this.panel.focusTarget.requestFocusInWindow();
    }

    @Override // java.awt.event.MouseAdapter, java.awt.event.MouseListener
    public void mousePressed(MouseEvent mouseEvent) {
        this.panel.handleMouseButton(mouseEvent, true);
        this.panel.focusTarget.requestFocusInWindow();
    }

    @Override // java.awt.event.MouseAdapter, java.awt.event.MouseListener
    public void mouseExited(MouseEvent mouseEvent) {
        this.panel.handleMouseExit(mouseEvent);
    }

    @Override // java.awt.event.MouseAdapter, java.awt.event.MouseListener
    public void mouseReleased(MouseEvent mouseEvent) {
        this.panel.handleMouseButton(mouseEvent, false);
        this.panel.focusTarget.requestFocusInWindow();
    }
}
