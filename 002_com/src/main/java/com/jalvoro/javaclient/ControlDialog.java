package com.jalvoro.javaclient;

import javax.swing.JDialog;
import javax.swing.JFrame;

class ControlDialog extends JDialog {
    final ControlPanel owner;

    /**
     * Resizing the owner's view commits the current input and hides the edit dialog through
     * DialogResizeAdapter.
     */
    public ControlDialog(ControlPanel owner, JFrame owner1, boolean b) {
        super(owner1, b);
        this.owner = owner;
        owner.view.addComponentListener(new DialogResizeAdapter(this, owner));
    }

}
