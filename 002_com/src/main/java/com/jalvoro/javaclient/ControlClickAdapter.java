package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards every mouse click to the owner's handleClick, ignoring position and button.
 */
class ControlClickAdapter extends MouseAdapter {
    final ControlPanel owner;

    ControlClickAdapter(ControlPanel owner) {
        this.owner = owner;
    }
    
    public void mouseClicked(MouseEvent e) {
        owner.handleClick();
    }

}
