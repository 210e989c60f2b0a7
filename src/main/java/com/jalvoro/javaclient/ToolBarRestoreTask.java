package com.jalvoro.javaclient;

class ToolBarRestoreTask implements Runnable
{
    final ControlToolBar owner;

    ToolBarRestoreTask(ControlToolBar owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        owner.restoreNormal();
    }
}
