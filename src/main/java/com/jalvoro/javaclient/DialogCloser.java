/*
 * Action listener that disposes the wait dialog it was built with each time it fires, serving as
 * that dialog's auto-close timer callback.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogCloser implements ActionListener {
	final MessageWaitDialog dialog;

	DialogCloser(MessageWaitDialog dialog) {
		this.dialog = dialog;
	}

	/* implements java.awt.event.ActionListener */

	public void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}
}
