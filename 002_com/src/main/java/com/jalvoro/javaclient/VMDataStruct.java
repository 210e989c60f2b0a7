package com.jalvoro.javaclient;

import java.util.List;

public class VMDataStruct {
	public boolean disableHighSpeed = false;
	public List vmlist;
	public SessionRegistry netfilesys2;
	public byte dongle;
    public byte cmd;
    public byte sdata1;
    public byte sdata2;
    public byte cdata1;
    public byte cdata2; 
    public byte param1;
    public byte param2;
    public byte param3;
    public int did;
    public int sector_id;
    public int sector_count;
    public int startpos;
    public int len;
    public int resourceid;
    public DeviceList devices;
    public byte token;
    public byte usb_addr;
    public byte usb_epn;
    public byte res;
    public byte polling_flag;
    public byte[] outbuf;
    public byte[] buf; 
    
    public int getClientData() {
    	int re = (cdata1 & 0xff) << 8 | cdata2 & 0xff;
    	return re;
    }
    
    public void trace() {
    	AppRegistry.getInstance().getConsole().log("Dongle:" + dongle + ", cmd: " + cmd + ", did:" + did + ", secid:" + sector_id + ", seccount:" + sector_count);
    	AppRegistry.getInstance().getConsole().log("sdata1:" + sdata1 + ", sdata2:" + sdata2 + ", cdata1:" + cdata1 + ", cdata2:" + cdata2 );
    }
}
