/*
 * A mutable holder for byte-sized setting fields, a 14-byte buffer and status flags, with a copy
 * constructor.
 */
package com.jalvoro.javaclient;

public class SettingsRecord
{
	public byte kind;
	public byte index;
	public byte group;
	public byte extra;
	public byte status;
	public byte state;
	public byte level;
	public int osdTransLevel;
	public boolean enabled;
	public byte[] buffer = new byte[14];
	private boolean  locked = false;
	public boolean ready = false;
	
	public SettingsRecord(){
	}
	
    /**
     * Copies only kind, index, group, status, state and level; every other field keeps its
     * default, including a new buffer.
     */
    public SettingsRecord(SettingsRecord source){
    	this.kind = source.kind;
        this.index = source.index;
        this.group = source.group;
        this.status = source.status;
        this.state = source.state;
        this.level = source.level;
    }
    
	public  void unlock(){
		locked = false;
	}
	
}
