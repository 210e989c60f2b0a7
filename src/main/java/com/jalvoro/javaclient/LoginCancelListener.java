package com.jalvoro.javaclient;

class LoginCancelListener implements java.awt.event.ActionListener
{
    final LoginDialog loginDialog;

    LoginCancelListener(LoginDialog dialog)
    {
        loginDialog = dialog;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt)
    {
        loginDialog.onCancel(evt);
    }
}
