package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.util.Random;

import org.junit.jupiter.api.Test;

class KeyDeriverTest {

    static BigInt toBigInt(BigInteger v) {
        BigInt b = new BigInt();
        b.clear();
        for (int i = 0; i < 64; i++)
            b.words[63 - i] = v.shiftRight(32 * i).intValue();
        return b;
    }

    static BigInteger toBigInteger(BigInt b) {
        BigInteger v = BigInteger.ZERO;
        for (int i = 0; i < 64; i++)
            v = v.shiftLeft(32).or(BigInteger.valueOf(b.words[i] & 0xFFFFFFFFL));
        return v;
    }

    @Test
    void modPowAgreesWithBigInteger() {
        Random random = new Random(5);
        for (int bits : new int[] { 64, 512, 1000 }) {
            BigInteger mod = new BigInteger(bits, random).setBit(bits - 1);
            BigInteger base = new BigInteger(bits - 1, random);
            BigInteger exp = new BigInteger(40, random);
            BigInt result = new BigInt();
            KeyDeriver.modPow(result, toBigInt(base), toBigInt(exp), toBigInt(mod));
            assertEquals(base.modPow(exp, mod), toBigInteger(result), bits + "-bit modulus");
        }
    }
}
