package com.jalvoro.javaclient;

// the trailer of an OSD packet of type 18 (version 1, after the tag 0x55AA): 22 byte values, in order
public class ExtInfo {
    public int value0;
    public int value1;
    public int value2;
    public int value3;
    public int value4;
    public int value5;
    public int value6;
    public int value7;
    public int value8;
    public int value9;
    public int value10;
    public int value11;
    public int value12;
    public int value13;
    public int value14;
    public int value15;
    public int value16;
    public int value17;
    public int value18;
    public int value19;
    public int value20;
    public int value21;
}
