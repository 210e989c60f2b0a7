package com.jalvoro.javaclient;

/**
 * Name (header text), width and alignment of one column of the macro and key event tables.
 */
public class ColumnInfo
{
    public String name;
    public int width;
    public int alignment;

    public ColumnInfo(String name, int width, int alignment) {
        this.name = name;
        this.width = width;
        this.alignment = alignment;
    }
}
