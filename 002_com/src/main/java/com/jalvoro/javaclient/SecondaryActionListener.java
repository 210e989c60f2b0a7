package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands every action event it receives, unchanged, to onSecondaryAction on the macro dialog given
 * at construction.
 */
class SecondaryActionListener
    implements ActionListener
{
    final MacroDialog frame;
    SecondaryActionListener(MacroDialog frame)
    {
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent e)
    {
        frame.onSecondaryAction(e);
    }
}
