package com.jalvoro.javaclient;

class ControlToolBarRunnableThree implements Runnable
{
    final ControlToolBar owner;

    ControlToolBarRunnableThree(ControlToolBar owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        owner.showEmbedded(owner.auxWindow.getPanel());
    }
}
