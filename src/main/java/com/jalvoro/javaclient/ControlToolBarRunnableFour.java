package com.jalvoro.javaclient;

class ControlToolBarRunnableFour implements Runnable
{
    final ControlToolBar owner;

    ControlToolBarRunnableFour(ControlToolBar owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        owner.restoreNormal();
    }
}
