package com.jalvoro.javaclient;

class LoginOkListener implements java.awt.event.ActionListener
{
    final LoginDialog loginDialog;

    LoginOkListener(LoginDialog dialog)
    {
        loginDialog = dialog;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt)
    {
        loginDialog.onOk(evt);
    }
}
