package com.jalvoro.javaclient;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

// Listener that updates the wall layout when the panel is resized.
class WallResizeHandler extends ComponentAdapter {
	final TvWallPanel wall;

	WallResizeHandler( TvWallPanel wall ) {
		this.wall = wall;
	}

	@Override
	public void componentResized( ComponentEvent e ) {
		wall.updateLayout();
	}
}
