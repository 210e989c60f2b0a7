/*
 * Runnable that, when run, calls setMicState on its toolbar with the index fixed at construction.
 */
package com.jalvoro.javaclient;

class ControlToolBarIndexedRunnable implements Runnable
{
    final int index;
    final ControlToolBar owner;

    ControlToolBarIndexedRunnable(ControlToolBar owner, int index)
    {
        this.owner = owner;
        this.index = index;
    }

    public void run()
    {
        owner.setMicState(index);
    }
}
