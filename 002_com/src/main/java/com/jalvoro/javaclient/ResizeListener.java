/*
 * Recomputes the VideoWallPanel layout each time the panel is resized, so the cells follow the new
 * size.
 */
package com.jalvoro.javaclient;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeListener extends ComponentAdapter {
	final VideoWallPanel owner;

	ResizeListener(VideoWallPanel owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void componentResized(ComponentEvent e) {
		owner.relayout();
	}
}
