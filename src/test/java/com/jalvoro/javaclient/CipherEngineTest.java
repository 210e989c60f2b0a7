package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CipherEngineTest {

    private static CipherEngine engine(int seed) {
        byte[] key = new byte[32];
        for (int i = 0; i < key.length; i++)
            key[i] = (byte) (seed + i);
        CipherEngine cipher = new CipherEngine();
        cipher.init(1, key, 2, null);
        return cipher;
    }

    @Test
    void enciphersAndDeciphersBack() {
        byte[] plain = "a packet of 23 bytes...".getBytes();
        byte[] enc = new byte[plain.length + 32];
        int encLen = engine(7).process(plain, plain.length, enc);
        assertNotEquals(-1, encLen);
        assertNotEquals(new String(plain), new String(enc, 0, plain.length));
        byte[] dec = new byte[encLen + 32];
        int decLen = engine(7).decrypt(enc, encLen, dec);
        assertArrayEquals(plain, Arrays.copyOf(dec, decLen));
    }

    @Test
    void wrongKeyOrLengthIsRefused() {
        byte[] plain = "password".getBytes();
        byte[] enc = new byte[64];
        int encLen = engine(7).process(plain, plain.length, enc);
        byte[] dec = new byte[64];
        assertEquals(-1, engine(7).decrypt(enc, encLen - 1, dec));
        assertNotEquals(new String(plain), new String(dec, 0, Math.max(0, engine(8).decrypt(enc, encLen, dec))));
    }
}
