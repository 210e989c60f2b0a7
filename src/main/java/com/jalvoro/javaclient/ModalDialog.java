/*
 * JDialog with a NoSdLayer owner; each instance registers a ResizeHandler on the owner's frame.
 */
package com.jalvoro.javaclient;

import javax.swing.JDialog;
import javax.swing.JFrame;

class ModalDialog extends JDialog
{
    final NoSdLayer owner;
    public ModalDialog(NoSdLayer owner, final JFrame frame, boolean modal)
    {
        super(frame, modal);
        this.owner = owner;
        owner.frame.addComponentListener(new ResizeHandler(this, owner));
    }
}
