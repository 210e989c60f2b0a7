/*
 * Dialog that exposes its confirmed_ flag through isConfirmed; the flag is false until something
 * sets it.
 */
package com.jalvoro.javaclient;

import javax.swing.JDialog;

public class StatusDialog extends JDialog
{
	public boolean isConfirmed()
	{
		return confirmed_;
	}
	
	boolean confirmed_;	
}
