package com.jalvoro.javaclient;

import java.util.Vector;

public class VMData {
    public String path ;
    public int type ;
    public int sector_count ;
    public int mode ;
    public int fileid;
    public int index ;
    public boolean able2Write = false ;
    
    public int bps; //bytes per sector
    public Vector pathlist;
}
