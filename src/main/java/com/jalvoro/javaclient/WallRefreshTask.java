package com.jalvoro.javaclient;

class WallRefreshTask implements Runnable {
	final TvWallPanel wall;

	WallRefreshTask( TvWallPanel wall ) {
		this.wall = wall;
	}

	public void run() {
		wall.notifyReady();
	}
}
