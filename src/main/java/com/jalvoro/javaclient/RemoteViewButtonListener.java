/*
 * Listener for the Remote View button that passes each click to the panel's doRemoteView, which
 * hides the connect window.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoteViewButtonListener
    implements ActionListener
{

    RemoteViewButtonListener(ServerConnectPanel serverconnectpanel)
    {
        owner = serverconnectpanel;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        owner.doRemoteView(actionevent);
    }

    final ServerConnectPanel owner;
}
