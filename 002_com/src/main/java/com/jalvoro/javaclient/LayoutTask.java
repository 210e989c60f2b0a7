/*
 * Runnable that reports a finished layout back to its VideoWallPanel.
 */
package com.jalvoro.javaclient;

class LayoutTask implements Runnable {
	final VideoWallPanel owner;

	LayoutTask(VideoWallPanel owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.onLayoutDone();
	}
}
