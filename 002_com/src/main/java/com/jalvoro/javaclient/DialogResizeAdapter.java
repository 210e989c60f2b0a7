package com.jalvoro.javaclient;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class DialogResizeAdapter extends ComponentAdapter {
    final ControlPanel owner;
    final ControlDialog dialog;

    DialogResizeAdapter(ControlDialog dialog, ControlPanel owner) {
        this.dialog = dialog;
        this.owner = owner;
    }

    /**
     * Any resize of the view submits the text in the input field and hides the edit dialog, so an
     * open edit is committed rather than lost.
     */
    @Override
    public void componentResized(ComponentEvent e) {

        dialog.owner.submitText(dialog.owner.inputField.getText(), dialog.owner.targetId);
        dialog.owner.editDialog.setVisible(false);
    }
}
