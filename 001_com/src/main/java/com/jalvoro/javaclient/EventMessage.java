package com.jalvoro.javaclient;

public class EventMessage {

	public Object owner;
	public int type = -1;
	public int code = -1;

	public byte[] payload;
	public int index;
	public int size;
	
	public EventMessage() {
		
	}

}
