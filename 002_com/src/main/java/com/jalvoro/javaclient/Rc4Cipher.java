/*
 * Implements the RC4 stream cipher. setKey runs the key schedule that permutes a 256-byte state,
 * and process then XORs input bytes with the keystream drawn from that state. The indices and the
 * state carry over between process calls, so successive calls continue one keystream, and
 * encrypting and decrypting are the same operation. setKey must run before process.
 */
package com.jalvoro.javaclient;

import java.security.InvalidKeyException;

import javax.crypto.ShortBufferException;

public class Rc4Cipher
{

    private byte state[];
    private int i;
    private int j;
    private byte key[];

    public Rc4Cipher()
    {
        state = null;
        i = 0;
        j = 0;
        key = null;
    }

    /**
     * Accepts only keys of exactly 256 bytes, copies them, and restarts the keystream from a
     * freshly scheduled state.
     */
    public void setKey(byte abyte0[]) throws InvalidKeyException
    {
        if(abyte0.length != 256)
        {
            throw new InvalidKeyException();
        } else
        {
            key = new byte[abyte0.length];
            System.arraycopy(abyte0, 0, key, 0, abyte0.length);
            keySchedule(key);
            return;
        }
    }

    /**
     * Transforms j bytes of abyte0 starting at i into abyte1 starting at k. Both ranges are
     * checked first, so a short buffer throws before the state changes. The parameters i and j
     * shadow the index fields, hence this.i and this.j in the loop.
     */
    public synchronized void process(byte abyte0[], int i, int j, byte abyte1[], int k)
        throws ShortBufferException
    {
        if(i + j > abyte0.length)
            throw new ShortBufferException();
        if(k + j > abyte1.length)
            throw new ShortBufferException();
        for(int l = 0; l < j; l++)
        {
            this.i = this.i + 1 & 0xff;
            this.j = state[this.i] + this.j & 0xff;
            byte byte0 = state[this.i];
            state[this.i] = state[this.j];
            state[this.j] = byte0;
            abyte1[l + k] = (byte)(abyte0[l + i] ^ state[state[this.i] + state[this.j] & 0xff]);
        }

    }

    /**
     * Fills the state with 0 to 255, then swaps each entry with one chosen by the running sum of
     * key bytes; the & 0xff keeps every index in 0 to 255.
     */
    private void keySchedule(byte abyte0[])
    {
        key = abyte0;
        i = 0;
        j = 0;
        if(state == null)
            state = new byte[256];
        for(int i = 0; i < 256; i++)
            state[i] = (byte)i;

        int j = 0;
        int k = 0;
        for(int l = 0; l < 256; l++)
        {
            k = (abyte0[j] & 0xff) + state[l] + k & 0xff;
            byte byte0 = state[l];
            state[l] = state[k];
            state[k] = byte0;
            j = (j + 1) % abyte0.length;
        }

    }
}
