/*
 * Mouse listener that calls the owner's activate method on every click, whatever the button or
 * position.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseClickHandler extends MouseAdapter
{
    final NoSdLayer owner;

    MouseClickHandler(NoSdLayer owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        owner.activate();
    }
}
