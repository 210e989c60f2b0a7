/*
 * Listener attached to every toolbar button that forwards each click to TvToolBar.dispatch, where
 * pause is toggled before the command goes on.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TvToolBarActionListener
    implements ActionListener
{

    TvToolBarActionListener(TvToolBar tvtoolbar)
    {
        owner = tvtoolbar;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        owner.dispatch(actionevent);
    }

    final TvToolBar owner;
}
