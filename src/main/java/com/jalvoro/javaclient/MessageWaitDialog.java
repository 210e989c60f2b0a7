/*
 * Small wait dialog with one message line that the window's close button does not dismiss,
 * optionally disposing itself four seconds after layout. Both constructors run initLayout, which
 * builds the label from the current message and wires a timer to a DialogCloser. setMessage stores
 * the text and also updates the label once it exists.
 */
package com.jalvoro.javaclient;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

public class MessageWaitDialog extends JDialog {
	private javax.swing.Timer autoCloseTimer;
	private JLabel messageLabel = null;
	String message = "Auto sync in progress";

	public MessageWaitDialog(java.awt.Frame owner, boolean modal, boolean autoClose) {
		super(owner, modal);
		initLayout(autoClose);
	}

	public MessageWaitDialog() {
		autoCloseTimer = null;
		messageLabel = null;

		initLayout(false);
	}

	void setMessage(String message) {
		this.message = message;
		if (messageLabel != null)
			messageLabel.setText(message);
	}

	public void initLayout(boolean needAutoClose) {
		// Only code, such as the timer's DialogCloser, can close this dialog.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setBounds(new Rectangle(300, 300, 250, 100));
		setTitle("Waiting...");

		//add msgLabel
		messageLabel = new JLabel(message);
		messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 10));

		Container contentPane = getContentPane();
		contentPane.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		contentPane.add(messageLabel);

		//timer
		autoCloseTimer = new javax.swing.Timer(4*1000, new DialogCloser(this));

		// Start timer if requested
		if ( needAutoClose == true ) {
			// A Swing timer repeats by default, but its first firing after four seconds already
			// disposes the dialog.
			autoCloseTimer.start();
		}
	}
}
