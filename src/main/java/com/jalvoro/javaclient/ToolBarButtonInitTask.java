/*
 * When run, asks the owning toolbar to initialise its buttons.
 */
package com.jalvoro.javaclient;

class ToolBarButtonInitTask implements Runnable
{
    final ControlToolBar owner;

    ToolBarButtonInitTask(ControlToolBar owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        owner.initButtons();
    }
}
