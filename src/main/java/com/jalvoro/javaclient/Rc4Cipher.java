/*
 * Implements the RC4 stream cipher. setKey copies a 256-byte key and runs the key schedule that
 * permutes sbox, and each process call XORs the input with the next keystream bytes. streamIndex,
 * keyIndex and sbox carry over between calls, so a stream processed in several pieces gives the
 * same output as one call. process needs setKey to have run first, since sbox is null until then.
 */
package com.jalvoro.javaclient;

import java.security.InvalidKeyException;

import javax.crypto.ShortBufferException;

public class Rc4Cipher {

    private byte[] sbox = null;
    private int streamIndex = 0;
    private int keyIndex = 0;
    private byte[] key = null;

    /**
     * Any length other than 256 throws InvalidKeyException; the key is copied, so later changes to
     * the caller's array do not affect the cipher.
     */
    public void setKey(byte[] key) throws InvalidKeyException {
        if (key.length != 256) {
            throw new InvalidKeyException();
        }
        this.key = new byte[key.length];
        System.arraycopy(key, 0, this.key, 0, key.length);
        keySchedule(this.key);
    }

    public synchronized void process(byte[] inputBuf, int inOffset, int length, byte[] outputBuf, int outOffset) throws ShortBufferException {
        int idx;
        if (inOffset + length > inputBuf.length) {
            throw new ShortBufferException();
        }
        if (outOffset + length > outputBuf.length) {
            throw new ShortBufferException();
        }
        for (idx = 0; idx < length; idx++) {
            streamIndex = (streamIndex + 1) & 0xFF;
            // sbox holds signed bytes, but values such as -1 and 255 differ by 256, so masking
            // with 0xFF gives the same index as unsigned arithmetic.
            keyIndex = (sbox[streamIndex] + keyIndex) & 0xFF;
            byte temp = sbox[streamIndex];
            sbox[streamIndex] = sbox[keyIndex];
            sbox[keyIndex] = temp;
            outputBuf[idx + outOffset] = (byte) (inputBuf[idx + inOffset] ^ sbox[(sbox[streamIndex] + sbox[keyIndex]) & 0xFF]);
        }
    }

    private void keySchedule(byte[] key) {
        int idx;
        int keyIdx1;
        int keyIdx2;
        this.key = key;
        streamIndex = 0;
        keyIndex = 0;
        if (sbox == null) {
            sbox = new byte[256];
        }
        for (idx = 0; idx < 256; ++idx) {
            sbox[idx] = (byte) idx;
        }
        keyIdx1 = 0;
        keyIdx2 = 0;
        for (idx = 0; idx < 256; ++idx) {

            keyIdx2 = (keyIdx2 + (key[keyIdx1] & 0xFF) + sbox[idx]) & 0xFF;

            byte temp = sbox[idx];
            sbox[idx] = sbox[keyIdx2];
            sbox[keyIdx2] = temp;
            keyIdx1 = (keyIdx1 + 1) % key.length;
        }
    }
}
