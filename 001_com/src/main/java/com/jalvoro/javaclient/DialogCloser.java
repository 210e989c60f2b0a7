package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogCloser implements ActionListener {
	final WaitDialog2 dialog;

	DialogCloser(WaitDialog2 dialog) {
		this.dialog = dialog;
	}

	/* implements java.awt.event.ActionListener */

	public void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}
}
