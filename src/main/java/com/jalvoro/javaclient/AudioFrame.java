package com.jalvoro.javaclient;

import java.util.Vector;

// a command to the product (ViewerFrame.sendCommand), and what the product answers in it
public class AudioFrame {
    public int value;
    public int option;
    public int index;
    public int arg;
    public int length;
    public String text;
    public Object data;
    public Vector macros;
}
