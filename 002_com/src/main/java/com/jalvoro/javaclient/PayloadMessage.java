/*
 * Serializable holder with public fields for a label, three integers and a byte array; it has no
 * behaviour.
 */
package com.jalvoro.javaclient;

import java.io.Serializable;

public class PayloadMessage implements Serializable  {

    public String label;
    public int kind;
    public int index;
    public int count;
    public byte[] data;

    public PayloadMessage() {
    }
}
