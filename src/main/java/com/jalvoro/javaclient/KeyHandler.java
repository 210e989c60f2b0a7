/*
 * Handles key releases in the owner's input dialog: Enter sends the field text with inputCode and
 * hides the dialog, while Escape hides it and forwards pendingBytes as a frame.
 */
package com.jalvoro.javaclient;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyHandler extends KeyAdapter
{
    final NoSdLayer owner;

    KeyHandler(NoSdLayer owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
        if(e.getKeyCode()==KeyEvent.VK_ENTER)
        {
            owner.editing = false;
            owner.sendText(owner.inputField.getText(), owner.inputCode);
            owner.inputDialog.setVisible(false);
        } else if(e.getKeyChar() == 27)
        {
            owner.editing = false;
            owner.inputDialog.setVisible(false);
            owner.dataListener.onFrame(false, owner.inputCode, owner.pendingBytes, owner.pendingBytes.length);
        }
    }
}
