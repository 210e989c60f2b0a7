/*
 * Action that runs the panel's doConnect only when the login button is enabled and both the host
 * editor text and the port field are non-empty.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ConnectAction extends AbstractAction
{

    ConnectAction(ServerConnectPanel serverconnectpanel)
    {
        owner = serverconnectpanel;
    }

    public void actionPerformed(ActionEvent e)
    {
        String s = (String)owner.hostCombo.getEditor().getItem();
        if(owner.loginButton.isEnabled() && s != null && s.length() > 0 && owner.portField3.getText().length() > 0)
            owner.doConnect(e);
    }

    final ServerConnectPanel owner;
}
