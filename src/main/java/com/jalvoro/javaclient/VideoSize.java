/*
 * Mutable video frame size with an offset and a stride, where toString prints, for example,
 * 640x480@0.
 */
package com.jalvoro.javaclient;

public class VideoSize {
	public int width;
	public int height;
	public int offset = 0;
	public int stride;
	
	public VideoSize()
	{
		width = height = 0;
	}
	
	public String toString() {
		return "" + width + "x" + height + "@" + offset;
	}
}
