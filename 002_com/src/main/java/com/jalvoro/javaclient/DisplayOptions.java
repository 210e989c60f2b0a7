package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Dimension;

/**
 * Mutable holder of display settings. Callers read and write the public fields directly, with no
 * validation.
 */
public class DisplayOptions
{
	public boolean visible;
	public boolean compact;
	public boolean wide;
	public Dimension size;
	public PortInfo layout;
	public boolean enabled=false;
	public int rows;
	public int columns;
	public int spacing;
	public int fontSize;
	public Color background;
	public Color foreground;
	public Color border;
	public Color highlight;
	public boolean focusable;
	
	public DisplayOptions()
	{
	}
}
