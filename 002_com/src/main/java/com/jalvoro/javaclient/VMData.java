package com.jalvoro.javaclient;

import java.util.Vector;

public class VMData {

	public int type;
	public String path;
	public int mode;
	public int index;
	public boolean able2Write = false;
	public int fileid;
	public int bps;
	public int sector_count;
	public Vector pathlist;
}
