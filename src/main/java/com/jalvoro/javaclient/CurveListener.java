/*
 * Callbacks CurvePanel uses to hand out a rebuilt full or coarse lookup table.
 */
package com.jalvoro.javaclient;

public interface CurveListener {

	public void onTableChanged(char[] table);

	public void onCoarseChanged(char[] table);
}
