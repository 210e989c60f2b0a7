package com.jalvoro.javaclient;

import javax.imageio.plugins.jpeg.JPEGHuffmanTable;

/**
 * A JPEG Huffman table (ITU-T T.81 Annex C) and the standard tables of Annex K.
 * The count arrays hold the number of codes of each length 1..16 at indexes 1..16.
 */
public class HuffmanTable {
    // Standard tables (ITU-T T.81 Annex K.3), taken from the JDK's copy
    public static final int[] lumaDcBits = counts(JPEGHuffmanTable.StdDCLuminance);
    public static final int[] lumaDcValues = values(JPEGHuffmanTable.StdDCLuminance);
    public static final int[] lumaAcBits = counts(JPEGHuffmanTable.StdACLuminance);
    public static final int[] lumaAcValues = values(JPEGHuffmanTable.StdACLuminance);
    public static final int[] chromaDcBits = counts(JPEGHuffmanTable.StdDCChrominance);
    public static final int[] chromaDcValues = values(JPEGHuffmanTable.StdDCChrominance);
    public static final int[] chromaAcBits = counts(JPEGHuffmanTable.StdACChrominance);
    public static final int[] chromaAcValues = values(JPEGHuffmanTable.StdACChrominance);

    // The same tables under the names JpegDecoder uses
    public static final int[] dcLumaCounts = lumaDcBits;
    public static final int[] dcLumaSymbols = lumaDcValues;
    public static final int[] acLumaCounts = lumaAcBits;
    public static final int[] acLumaSymbols = lumaAcValues;
    public static final int[] dcChromaCounts = chromaDcBits;
    public static final int[] dcChromaSymbols = chromaDcValues;
    public static final int[] acChromaCounts = chromaAcBits;
    public static final int[] acChromaSymbols = chromaAcValues;

    // Number of codes of each length, and the first (smallest) code of each length
    public int[] codeCounts = new int[17];
    public int[] firstCodes = new int[17];
    public int[] values;

    // Canonical code assignment: the codes of one length are consecutive, and the first code
    // of the next length is (last code + 1) shifted left by one
    public void build(int[] bits, int[] symbols) {
        int code = 0;
        for (int length = 1; length <= 16; length++) {
            this.codeCounts[length] = bits[length];
            this.firstCodes[length] = code;
            code = (code + bits[length]) << 1;
        }
        this.values = symbols;
    }

    private static int[] counts(JPEGHuffmanTable table) {
        short[] lengths = table.getLengths();
        int[] bits = new int[17];
        for (int i = 0; i < lengths.length; i++) {
            bits[i + 1] = lengths[i];
        }
        return bits;
    }

    private static int[] values(JPEGHuffmanTable table) {
        short[] symbols = table.getValues();
        int[] values = new int[symbols.length];
        for (int i = 0; i < symbols.length; i++) {
            values[i] = symbols[i];
        }
        return values;
    }
}
