/*
 * Tagged key packet built by HotkeyManager; reset clears repeat and sequence but keeps tag and
 * data.
 */
package com.jalvoro.javaclient;

import java.io.Serializable;

public class KeyCommand implements  Serializable {
	public int tag = 0;
	public int sequence = 0;
	public int repeat = 0;
	public byte[] data;

	public KeyCommand() {
	}

	public void reset() {
		repeat = 0;
		sequence = 0;
	}
}
