/*
 * Action bound to Enter on the server table. It starts a login only when the Login button is
 * enabled and both the IP and port fields hold text, so Enter does nothing while logged in.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class LoginAction extends AbstractAction
{
    final ServerListWindow window;

    LoginAction(ServerListWindow window)
    {
        super();
        this.window = window;
    }

    public void actionPerformed(ActionEvent evt)
    {
        if (window.loginButton.isEnabled() &&
                window.ipField.getText().length() > 0
                && window.portField.getText().length() > 0)
        {
            window.onLoginClicked(evt);
        }

    }

}
