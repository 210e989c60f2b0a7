/*
 * When run, calls toggleMenu on the toolbar given at construction.
 */
package com.jalvoro.javaclient;

class ToolBarMenuToggleTask implements Runnable
{
    final ControlToolBar owner;

    ToolBarMenuToggleTask(ControlToolBar owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        owner.toggleMenu();
    }
}
