/*
 * Static scratch buffers and counters shared by all instances; each construction replaces both
 * arrays.
 */
package com.jalvoro.javaclient.product.kvm;

public class SharedBuffers {

    static int position = 0;
    static int length = 0;
    static int count = 0;
    static short[] _shortBuffer1;
    static byte[] _byteBuffer1;

    public SharedBuffers() {
        _shortBuffer1 = new short[16];
        _byteBuffer1 = new byte[1024];
    }

}
