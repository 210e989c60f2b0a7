/*
 * A plain data holder whose public fields other code reads and sets directly. getClientData packs
 * the two client-id bytes into one number, and trace logs the main fields through the application
 * logger.
 */
package com.jalvoro.javaclient;

import java.util.List;

public class VMDataStruct {
    public byte dongle;
    public byte cmd;
    public int did;
    public int sector_id;
    public int sector_count;
    public byte[] buf;
    public int startpos;
    public int len;
    public boolean disableHighSpeed = false;
    public List vmlist;
    public SessionRegistry netfilesys2 ;
    public int getClientData() {
        // Masking with 0xff stops sign extension, so cdata1 = 1 and cdata2 = (byte)0xF0 give
        // 0x01F0 = 496. The range is 0..65535.
        return (cdata1 & 0xff) << 8 | (cdata2 & 0xff);
    }
    public byte sdata1;
    public byte sdata2;
    public byte cdata1, cdata2;   // client id
    public byte param1, param2, param3;
    public int resourceid;
    public ResourceList devices;
    public byte token ;
    
    public byte usb_addr;
    public byte usb_epn;
    public byte res ;
    public byte polling_flag ;
    public byte [] outbuf ;
    
    public void trace()
    {
        AppContext.getInstance().getLogger().log("Dongle:" + dongle + ", cmd: " + cmd + ", did:" + did + ", secid:" + sector_id + ", seccount:" + sector_count);
        AppContext.getInstance().getLogger().log("sdata1:" + sdata1 + ", sdata2:" + sdata2 + ", cdata1:" + cdata1 + ", cdata2:" + cdata2);
    } 
}
