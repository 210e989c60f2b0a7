/*
 * On each resize of the frame it listens to, sends the owner's current input text with inputCode
 * and hides the input dialog, just as Enter does.
 */
package com.jalvoro.javaclient;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeHandler extends ComponentAdapter
{
    final NoSdLayer owner;
    final ModalDialog dialog;

    ResizeHandler(ModalDialog dialog, NoSdLayer owner)
    {
        super();
        this.dialog = dialog;
        this.owner = owner;
    }

    @Override
    public void componentResized(ComponentEvent e)
    {
        dialog.owner.sendText(dialog.owner.inputField.getText(), dialog.owner.inputCode);
        dialog.owner.inputDialog.setVisible(false);
    }
}
