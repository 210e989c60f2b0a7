package com.jalvoro.javaclient;

class ControlToolBarRunnable implements Runnable
{
    final ControlToolBar owner;

    ControlToolBarRunnable(ControlToolBar owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        owner.toggleMenu();
    }
}
