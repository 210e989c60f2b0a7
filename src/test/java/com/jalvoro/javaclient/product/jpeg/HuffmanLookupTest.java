package com.jalvoro.javaclient.product.jpeg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.imageio.plugins.jpeg.JPEGHuffmanTable;

import org.junit.jupiter.api.Test;

/**
 * The codec 0x62 decoder reads its Huffman codes through 16-bit lookups: each standard JPEG code
 * (ITU T.81 Annex K), followed by any bits, gives its length and symbol.
 */
class HuffmanLookupTest {

    // the canonical codes of a table, checked against the decoder's lookup with three kinds of following bits
    static void assertDecodes(JPEGHuffmanTable table, int[] lookup, String name) {
        short[] lengths = table.getLengths();
        short[] symbols = table.getValues();
        int code = 0;
        int k = 0;
        for (int length = 1; length <= 16; length++) {
            for (int i = 0; i < lengths[length - 1]; i++) {
                int free = 16 - length;
                for (int tail : new int[] { 0, (1 << free) - 1, 0x5555 & ((1 << free) - 1) }) {
                    int entry = lookup[code << free | tail];
                    assertEquals(length, entry >> 16, name + " code length of symbol " + symbols[k]);
                    assertEquals(symbols[k], entry & 0xFFFF, name + " symbol of code " + Integer.toBinaryString(code));
                }
                code++;
                k++;
            }
            code <<= 1;
        }
    }

    @Test
    void everyStandardCodeDecodesToItsSymbol() {
        new JpegDecoder(null);
        assertDecodes(JPEGHuffmanTable.StdDCLuminance, JpegDecoder.lumaDcLookup, "luma DC");
        assertDecodes(JPEGHuffmanTable.StdDCChrominance, JpegDecoder.chromaDcLookup, "chroma DC");
        assertDecodes(JPEGHuffmanTable.StdACLuminance, JpegDecoder.lumaAcLookup, "luma AC");
        assertDecodes(JPEGHuffmanTable.StdACChrominance, JpegDecoder.chromaAcLookup, "chroma AC");
    }

    @Test
    void endOfBlockAndZeroRunCodes() {
        new JpegDecoder(null);
        // T.81 Table K.5: EOB is 1010, ZRL (sixteen zeros) is 11111111001
        assertEquals(4 << 16 | 0x00, JpegDecoder.lumaAcLookup[0b1010 << 12]);
        assertEquals(11 << 16 | 0xF0, JpegDecoder.lumaAcLookup[0b11111111001 << 5]);
    }

    @Test
    void aValueWithItsTopBitClearIsNegative() {
        JpegDecoder decoder = new JpegDecoder(null);
        // T.81 F.2.2.1 EXTEND: an n-bit value below 2^(n-1) stands for value - (2^n - 1)
        decoder.bitBuffer = 0b010_101_0000_1 << 21;
        decoder.bitBufferLow = 0;
        decoder.bitCount = 32;
        assertEquals(-5, decoder.readBits(3));
        assertEquals(5, decoder.readBits(3));
        assertEquals(-15, decoder.readBits(4));
        assertEquals(1, decoder.readBits(1));
    }
}
