package com.jalvoro.javaclient;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ControlKeyAdapter extends KeyAdapter {
    final ControlPanel owner;

    ControlKeyAdapter(ControlPanel owner) {
        this.owner = owner;
    }

    /**
     * Enter commits the typed text for targetId; Escape discards it and resends savedData as a
     * non-full frame for the same target. Both clear editing and hide the dialog.
     */
    public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            owner.editing = false;

            owner.submitText(owner.inputField.getText(), owner.targetId);

            owner.editDialog.setVisible(false);

        } else if (e.getKeyChar() == '\u001b') {
            owner.editing = false;
            owner.editDialog.setVisible(false);

            owner.handler.onFrame(false, owner.targetId, owner.savedData, owner.savedData.length);
        }
    }
}
