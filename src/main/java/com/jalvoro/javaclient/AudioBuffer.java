/*
 * Holds one audio packet in a fixed 1200-byte array; fill copies up to 1200 bytes from the given
 * offset and stores the count in length.
 */
package com.jalvoro.javaclient;

class AudioBuffer
{
    byte[] data;
    int length;
    final AudioPlayer owner;

    AudioBuffer(AudioPlayer owner)
    {
        this.owner = owner;
        data = new byte[1200];
    }

    void fill(byte[] buffer, int offset, int bufferLen)
    {
        if (bufferLen > 1200)
        {
            bufferLen = 1200;
        }
        System.arraycopy(buffer, offset, data, 0, bufferLen);
        length = bufferLen;
    }
}
