package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class WallMouseHandler extends MouseAdapter {
	final TvWallPanel wall;

	WallMouseHandler( TvWallPanel wall ) {
		this.wall = wall;
	}

	@Override
	public void mouseClicked( MouseEvent e ) {
		if ( e.getSource() instanceof WallTile ) {
			wall.selectTile( (WallTile) e.getSource() );
		}
	}

	@Override
	public void mouseEntered( MouseEvent e ) {
		if ( e.getSource() instanceof WallTile ) {
			wall.showTileInfo( (WallTile) e.getSource() ); 
		}
	}
}
