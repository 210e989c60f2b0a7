/*
 * Forwards mouse events from each PortCell to its VideoWallPanel, and ignores events from any
 * other source.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CellMouseListener extends MouseAdapter {

	final VideoWallPanel owner;

	CellMouseListener(VideoWallPanel owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() instanceof PortCell) {
			owner.onCellClicked((PortCell) e.getSource());
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		if (e.getSource() instanceof PortCell) {
			// While this flag is set, handleEvent leaves the info label alone, so the hovered
			// cell's text stays shown.
			owner.hovering = true;
			owner.showCellInfo((PortCell) e.getSource());
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		super.mouseExited(e);
		if (e.getSource() instanceof PortCell) {
			owner.hovering = false;
		}
	}

}
