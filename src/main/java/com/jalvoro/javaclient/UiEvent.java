package com.jalvoro.javaclient;

public class UiEvent {

	public Object owner;
	public int type = -1;
	public int code = -1;

	public Object payload;
	public int index;
	public int size;
	public int value;
	public int subValue;
	public byte[] bytes;
	public int offset;
	public int length;
	
	public UiEvent() {
		
	}

}
