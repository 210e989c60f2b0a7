package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands every action event it receives, unchanged, to onPrimaryAction on the macro dialog given at
 * construction.
 */
class PrimaryActionListener
    implements ActionListener
{
    final MacroDialog frame;
    PrimaryActionListener(MacroDialog frame)
    {
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent e)
    {
        frame.onPrimaryAction(e);
    }
}
