package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listens for clicks on the table header to trigger a new server list request.
 */
class HeaderClickListener extends MouseAdapter {

    final BaseFrame frame;

    HeaderClickListener(BaseFrame frame) {
        this.frame = frame;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (frame.scanner != null) {
            frame.scanner.sendRequest();
        }
    }
}
