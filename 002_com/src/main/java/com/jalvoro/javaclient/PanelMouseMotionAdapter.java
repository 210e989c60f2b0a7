/*
 * Passes each pointer move, but not drags, to KeyboardPanel.handleMouseMove; mouseDragged keeps
 * the empty MouseMotionAdapter default.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class PanelMouseMotionAdapter extends MouseMotionAdapter {
    final KeyboardPanel panel;

    PanelMouseMotionAdapter(KeyboardPanel keyboardPanel) {
        this.panel = keyboardPanel;
    }

    @Override // java.awt.event.MouseMotionAdapter, java.awt.event.MouseMotionListener
    public void mouseMoved(MouseEvent mouseEvent) {
        this.panel.handleMouseMove(mouseEvent);
    }
}
