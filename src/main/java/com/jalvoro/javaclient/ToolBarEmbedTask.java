/*
 * When run, passes the panel of the toolbar's auxWindow to showEmbedded.
 */
package com.jalvoro.javaclient;

class ToolBarEmbedTask implements Runnable
{
    final ControlToolBar owner;

    ToolBarEmbedTask(ControlToolBar owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        owner.showEmbedded(owner.auxWindow.getPanel());
    }
}
