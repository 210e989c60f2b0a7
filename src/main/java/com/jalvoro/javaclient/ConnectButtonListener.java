/*
 * Listener for the login button that hands every click to the panel's doConnect, which itself
 * chooses between connecting and disconnecting.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConnectButtonListener
    implements ActionListener
{

    ConnectButtonListener(ServerConnectPanel serverconnectpanel)
    {
        owner = serverconnectpanel;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        owner.doConnect(actionevent);
    }

    final ServerConnectPanel owner;
}
