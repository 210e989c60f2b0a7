package com.jalvoro.javaclient;

class ControlToolBarRunnableTwo implements Runnable
{
    final ControlToolBar owner;

    ControlToolBarRunnableTwo(ControlToolBar owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        owner.initButtons();
    }
}
