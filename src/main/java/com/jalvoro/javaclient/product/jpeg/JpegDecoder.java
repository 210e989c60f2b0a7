package com.jalvoro.javaclient.product.jpeg;

import com.jalvoro.javaclient.AppUtils;
import com.jalvoro.javaclient.EventCallback;
import com.jalvoro.javaclient.HuffmanTable;
import com.jalvoro.javaclient.VirtualDriveManager;
import com.jalvoro.javaclient.jni.Decode;

import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;

public class JpegDecoder {
    public int mode = 1;
    private byte[] inputData;
    private int readPos;
    int quantScale0;
    int quantScale1;
    int quantScale2;
    int quantScale3;
    int qualityShift;
    int quantIndex;
    int tableSelect;
    int bitBuffer;
    int bitBufferLow;
    int bitCount;
    int[] bitLengthOffsets;
    int[] idctRangeTable;
    int pendingCount;
    int blockYStart;
    int blockCol;
    int blockRow;
    int blockCols;
    int blockRows;
    int blockWidth;
    int blockHeight;
    int codecWidth;
    int codecHeight;
    int componentIndex;
    int dcPredY;
    int dcPredCb;
    int dcPredCr;
    int lumaDcTableIndex;
    int cbDcTableIndex;
    int crDcTableIndex;
    int lumaAcTableIndex;
    int cbAcTableIndex;
    int crAcTableIndex;
    HuffmanTable[] huffmanTables;
    HuffmanTable[] acHuffmanTables;
    float[][] dctCoefficients;
    int[] coeffBlock;
    int[] pixelBlock;
    int[] rgbBuffer = new int[256];
    EventCallback progressListener = null;
    static boolean bigEndian = false;
    public static int[] lumaDcLookup;
    public static int[] chromaDcLookup;
    public static int[] lumaAcLookup;
    public static int[] chromaAcLookup;
    public static int[] yRangeTable = new int[256];
    public static int[] crRedTable = new int[256];
    public static int[] cbGreenTable = new int[256];
    public static int[] crGreenTable = new int[256];
    public static int[] cbBlueTable = new int[256];
    int[] coeffScratch = new int[64];
    int[] idctTemp = new int[64];
    int[] bitMasks = {1, 3, 7, 15, 23, 31, 35, 47, 63, 127, 255};
    int alignment = 0;
    byte[] outputBuffer = new byte[4096];
    public boolean verboseFlag = false;
    public boolean debugFlag = false;
    boolean sendBlockData = false;
    private ChannelStateB paletteState;
    private CounterRefB dcState;
    private CounterRefB acState;
    int paletteIndex;
    char lumaTableIndex;
    char chromaTableIndex;
    char pictureType;
    char macroblockMode;
    char subsampleMode;
    int tableState;
    public int debugCounter;
    int quality = 75;
    int chromaMode;
    int totalBlocks = 0;
    int decodedBlocks = 0;
    int bitsSkipped = 0;
    static int[] zeroCoefficients = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] zigzagOrder = {0, 1, 5, 6, 14, 15, 27, 28, 2, 4, 7, 13, 16, 26, 29, 42, 3, 8, 12, 17, 25, 30, 41,
            43, 9, 11, 18, 24, 31, 40, 44, 53, 10, 19, 23, 32, 39, 45, 52, 54, 20, 22, 33, 38, 46, 51, 55, 60, 21, 34,
            37, 47, 50, 56, 59, 61, 35, 36, 48, 49, 57, 58, 62, 63};
    public static final int[] quantLuma7 = {2, 1, 1, 2, 3, 5, 6, 7, 1, 1, 1, 2, 3, 7, 7, 6, 1, 1, 2, 3, 5, 7, 8, 7, 1, 2, 2, 3,
            6, 10, 10, 7, 2, 2, 4, 7, 8, 13, 12, 9, 3, 4, 6, 8, 10, 13, 14, 11, 6, 8, 9, 10, 12, 15, 15, 12, 9, 11, 11,
            12, 14, 12, 12, 12};
    public static final int[] quantChroma7 = {3, 3, 4, 8, 18, 18, 18, 18, 3, 3, 4, 12, 18, 18, 18, 18, 4, 4, 10, 18, 18, 18, 18,
            18, 8, 12, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18,
            18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18};
    public static final int[] quantLuma6 = {3, 2, 1, 3, 4, 7, 9, 11, 2, 2, 2, 3, 4, 10, 11, 10, 2, 2, 3, 4, 7, 10, 12, 10, 2, 3,
            4, 5, 9, 16, 15, 11, 3, 4, 6, 10, 12, 20, 19, 14, 4, 6, 10, 12, 15, 19, 21, 17, 9, 12, 14, 16, 19, 22, 22,
            18, 13, 17, 17, 18, 21, 18, 19, 18};
    public static final int[] quantChroma6 = {4, 5, 6, 13, 27, 27, 27, 27, 5, 5, 7, 18, 27, 27, 27, 27, 6, 7, 15, 27, 27, 27, 27,
            27, 13, 18, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27,
            27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27};
    public static final int[] quantLuma5 = {6, 4, 3, 6, 9, 15, 19, 22, 4, 4, 5, 7, 9, 21, 22, 20, 5, 4, 6, 9, 15, 21, 25, 21, 5,
            6, 8, 10, 19, 32, 30, 23, 6, 8, 13, 21, 25, 40, 38, 28, 9, 13, 20, 24, 30, 39, 42, 34, 18, 24, 29, 32, 38,
            45, 45, 37, 27, 34, 35, 36, 42, 37, 38, 37};
    public static final int[] quantChroma5 = {9, 10, 13, 26, 55, 55, 55, 55, 10, 11, 14, 37, 55, 55, 55, 55, 13, 14, 31, 55, 55,
            55, 55, 55, 26, 37, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55,
            55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55};
    public static final int[] quantLuma4 = {9, 6, 5, 9, 13, 22, 28, 34, 6, 6, 7, 10, 14, 32, 33, 30, 7, 7, 9, 13, 22, 32, 38, 31,
            7, 9, 12, 16, 28, 48, 45, 34, 10, 12, 20, 31, 38, 61, 57, 43, 13, 19, 30, 36, 45, 58, 63, 51, 27, 36, 43,
            48, 57, 68, 67, 56, 40, 51, 53, 55, 63, 56, 57, 55};
    public static final int[] quantChroma4 = {13, 14, 19, 38, 80, 80, 80, 80, 14, 17, 21, 53, 80, 80, 80, 80, 19, 21, 45, 80, 80,
            80, 80, 80, 38, 53, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80};
    public static final int[] quantLuma3 = {11, 7, 7, 11, 17, 28, 36, 43, 8, 8, 10, 13, 18, 41, 43, 39, 10, 9, 11, 17, 28, 40,
            49, 40, 10, 12, 15, 20, 36, 62, 57, 44, 12, 15, 26, 40, 48, 78, 74, 55, 17, 25, 39, 46, 58, 74, 81, 66, 35,
            46, 56, 62, 74, 86, 86, 72, 51, 66, 68, 70, 80, 71, 74, 71};
    public static final int[] quantChroma3 = {18, 19, 26, 51, 108, 108, 108, 108, 19, 22, 28, 72, 108, 108, 108, 108, 26, 28, 61,
            108, 108, 108, 108, 108, 51, 72, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108,
            108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108,
            108, 108};
    public static final int[] quantLuma2 = {14, 9, 9, 14, 21, 36, 46, 55, 10, 10, 12, 17, 23, 52, 54, 49, 12, 11, 14, 21, 36, 51,
            62, 50, 12, 15, 19, 26, 46, 78, 72, 56, 16, 19, 33, 50, 61, 98, 93, 69, 21, 31, 49, 58, 73, 94, 102, 83, 44,
            58, 70, 78, 93, 109, 108, 91, 65, 83, 86, 88, 101, 90, 93, 89};
    public static final int[] quantChroma2 = {22, 24, 32, 63, 133, 133, 133, 133, 24, 28, 34, 88, 133, 133, 133, 133, 32, 34, 75,
            133, 133, 133, 133, 133, 63, 88, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133,
            133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133,
            133, 133};
    public static final int[] quantLuma1 = {17, 12, 10, 17, 26, 43, 55, 66, 13, 13, 15, 20, 28, 63, 65, 60, 15, 14, 17, 26, 43,
            62, 75, 61, 15, 18, 24, 31, 55, 95, 87, 67, 19, 24, 40, 61, 74, 119, 112, 84, 26, 38, 60, 70, 88, 113, 123,
            100, 53, 70, 85, 95, 112, 132, 131, 110, 78, 100, 103, 107, 122, 109, 112, 108};
    public static final int[] quantChroma1 = {27, 29, 39, 76, 160, 160, 160, 160, 29, 34, 42, 107, 160, 160, 160, 160, 39, 42, 91,
            160, 160, 160, 160, 160, 76, 107, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160,
            160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160,
            160, 160};
    public static final int[] quantLuma0 = {20, 13, 12, 20, 30, 50, 63, 76, 15, 15, 17, 23, 32, 72, 75, 68, 17, 16, 20, 30, 50,
            71, 86, 70, 17, 21, 27, 36, 63, 108, 100, 77, 22, 27, 46, 70, 85, 136, 128, 96, 30, 43, 68, 80, 101, 130,
            141, 115, 61, 80, 97, 108, 128, 151, 150, 126, 90, 115, 118, 122, 140, 125, 128, 123};
    public static final int[] quantChroma0 = {31, 33, 45, 88, 185, 185, 185, 185, 33, 39, 48, 123, 185, 185, 185, 185, 45, 48, 105,
            185, 185, 185, 185, 185, 88, 123, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185,
            185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185,
            185, 185};
    public static final int[] quantLuma11 = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1,
            1, 2, 2, 1, 1, 1, 1, 1, 2, 3, 3, 2, 1, 1, 1, 2, 2, 3, 3, 2, 1, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 3, 3, 3, 3, 3};
    public static final int[] quantChroma11 = {1, 1, 1, 2, 6, 6, 6, 6, 1, 1, 1, 4, 6, 6, 6, 6, 1, 1, 3, 6, 6, 6, 6, 6, 2, 4, 6, 6,
            6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    public static final int[] quantLuma10 = {1, 1, 1, 1, 1, 2, 3, 3, 1, 1, 1, 1, 1, 3, 3, 3, 1, 1, 1, 1, 2, 3, 4, 3, 1, 1, 1, 1,
            3, 5, 5, 3, 1, 1, 2, 3, 4, 6, 6, 4, 1, 2, 3, 4, 5, 6, 7, 5, 3, 4, 4, 5, 6, 7, 7, 6, 4, 5, 5, 6, 7, 6, 6, 6};
    public static final int[] quantChroma10 = {1, 1, 2, 4, 9, 9, 9, 9, 1, 1, 2, 6, 9, 9, 9, 9, 2, 2, 5, 9, 9, 9, 9, 9, 4, 6, 9, 9,
            9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9};
    public static final int[] quantLuma9 = {1, 1, 1, 1, 2, 3, 4, 5, 1, 1, 1, 1, 2, 5, 5, 5, 1, 1, 1, 2, 3, 5, 6, 5, 1, 1, 2, 2,
            4, 8, 7, 5, 1, 2, 3, 5, 6, 10, 9, 7, 2, 3, 5, 6, 7, 9, 10, 8, 4, 6, 7, 8, 9, 11, 11, 9, 6, 8, 8, 9, 10, 9,
            9, 9};
    public static final int[] quantChroma9 = {2, 2, 3, 5, 12, 12, 12, 12, 2, 2, 3, 8, 12, 12, 12, 12, 3, 3, 7, 12, 12, 12, 12, 12,
            5, 8, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
            12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12};
    public static final int[] quantLuma8 = {2, 1, 1, 2, 3, 5, 6, 7, 1, 1, 1, 2, 3, 7, 7, 6, 1, 1, 2, 3, 5, 7, 8, 7, 1, 2, 2, 3,
            6, 10, 10, 7, 2, 2, 4, 7, 8, 13, 12, 9, 3, 4, 6, 8, 10, 13, 14, 11, 6, 8, 9, 10, 12, 15, 15, 12, 9, 11, 11,
            12, 14, 12, 12, 12};
    public static final int[] quantChroma8 = {2, 2, 3, 7, 15, 15, 15, 15, 2, 3, 4, 10, 15, 15, 15, 15, 3, 4, 8, 15, 15, 15, 15, 15,
            7, 10, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
            15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15};
    Decode nativeDecoder;

    public static void initColorTables() {
        for (int i = 0; i < 256; i++) {
            yRangeTable[i] = 298 * (i - 16);
            crRedTable[i] = 409 * (i - 128) + 128;
            cbGreenTable[i] = -100 * (i - 128);
            crGreenTable[i] = -208 * (i - 128) + 128;
            cbBlueTable[i] = 516 * (i - 128) + 128;
        }
    }

    // Each lookup entry holds the code length in the high half and the symbol in the low half,
    // indexed by the next 16 bits of the stream.
    public void buildHuffmanLookups() {
        int symbolIndex = 0;
        lumaDcLookup = new int[65536];
        chromaDcLookup = new int[65536];
        lumaAcLookup = new int[65536];
        chromaAcLookup = new int[65536];

        for (int codeLength = 1; codeLength < 17; ++codeLength) {
            for (int codeIdx = 0; codeIdx < this.huffmanTables[0].codeCounts[codeLength]; ++codeIdx) {
                int mask = 65535 >> 16 - codeLength << 16 - codeLength;

                for (int bits = 0; bits < 65536; ++bits) {
                    if ((bits & mask) == this.huffmanTables[0].firstCodes[codeLength] + codeIdx << 16 - codeLength) {
                        lumaDcLookup[bits] = codeLength << 16 | HuffmanTable.dcLumaSymbols[symbolIndex];
                    }
                }

                ++symbolIndex;
            }
        }

        symbolIndex = 0;

        for (int codeLength = 1; codeLength < 17; ++codeLength) {
            for (int codeIdx = 0; codeIdx < this.huffmanTables[1].codeCounts[codeLength]; ++codeIdx) {
                int mask = 65535 >> 16 - codeLength << 16 - codeLength;

                for (int bits = 0; bits < 65536; ++bits) {
                    if ((bits & mask) == this.huffmanTables[1].firstCodes[codeLength] + codeIdx << 16 - codeLength) {
                        chromaDcLookup[bits] = codeLength << 16 | HuffmanTable.dcChromaSymbols[symbolIndex];
                    }
                }

                ++symbolIndex;
            }
        }

        symbolIndex = 0;

        for (int codeLength = 1; codeLength < 17; ++codeLength) {
            for (int codeIdx = 0; codeIdx < this.acHuffmanTables[0].codeCounts[codeLength]; ++codeIdx) {
                int mask = 65535 >> 16 - codeLength << 16 - codeLength;

                for (int bits = 0; bits < 65536; ++bits) {
                    if ((bits & mask) == this.acHuffmanTables[0].firstCodes[codeLength] + codeIdx << 16 - codeLength) {
                        lumaAcLookup[bits] = codeLength << 16 | HuffmanTable.acLumaSymbols[symbolIndex];
                    }
                }

                ++symbolIndex;
            }
        }

        symbolIndex = 0;

        for (int codeLength = 1; codeLength < 17; ++codeLength) {
            for (int codeIdx = 0; codeIdx < this.acHuffmanTables[1].codeCounts[codeLength]; ++codeIdx) {
                int mask = 65535 >> 16 - codeLength << 16 - codeLength;

                for (int bits = 0; bits < 65536; ++bits) {
                    if ((bits & mask) == this.acHuffmanTables[1].firstCodes[codeLength] + codeIdx << 16 - codeLength) {
                        chromaAcLookup[bits] = codeLength << 16 | HuffmanTable.acChromaSymbols[symbolIndex];
                    }
                }

                ++symbolIndex;
            }
        }

    }

    void initDecodeTables() {
        this.allocateDctBlocks();
        this.initRangeTable();
        this.huffmanTables[0].build(HuffmanTable.dcLumaCounts, HuffmanTable.dcLumaSymbols);
        this.acHuffmanTables[0].build(HuffmanTable.acLumaCounts, HuffmanTable.acLumaSymbols);
        this.huffmanTables[1].build(HuffmanTable.dcChromaCounts, HuffmanTable.dcChromaSymbols);
        this.acHuffmanTables[1].build(HuffmanTable.acChromaCounts, HuffmanTable.acChromaSymbols);
        this.buildHuffmanLookups();
        // The lookup arrays replace the tables once built
        this.acHuffmanTables[1] = null;
        this.acHuffmanTables[0] = null;
        this.huffmanTables[1] = null;
        this.huffmanTables[0] = null;
        this.huffmanTables = null;
        this.acHuffmanTables = null;
    }

    int peekBits(int count) {
        return this.bitBuffer >>> 32 - count;
    }

    void skipBits(int count) {
        int newBits = this.bitBuffer >>> 32 - count;
        if (this.bitCount - count <= 0) {
            int nextWord = this.readIntLittle();
            this.bitBuffer = this.bitBuffer << count | (this.bitBufferLow | nextWord >>> this.bitCount) >>> 32 - count;
            this.bitBufferLow = nextWord << count - this.bitCount;
            this.bitCount = 32 + this.bitCount - count;
        } else {
            this.bitBuffer = this.bitBuffer << count | this.bitBufferLow >>> 32 - count;
            this.bitBufferLow <<= count;
            this.bitCount -= count;
        }

    }

    int readBits(int count) {
        int newBits = this.bitBuffer >>> 32 - count;
        if ((1 << count - 1 & newBits) == 0) {
            newBits += this.bitLengthOffsets[count];
        }

        this.skipBits(count);
        return newBits;
    }

    int decodeDcAcBlock(int dcIndex, int acIndex, int dcPred) {
        int zeroRun = 0;
        int[] dcLookup = chromaDcLookup;
        System.arraycopy(zeroCoefficients, 0, this.coeffScratch, 0, 64);
        if (dcIndex == 0) {
            dcLookup = lumaDcLookup;
        }

        int lookupValue = dcLookup[this.bitBuffer >>> 16];
        int valueBits = lookupValue & 0xffff;
        this.skipBits(lookupValue >> 16 & 0xffff);
        if (valueBits == 0) {
            this.coeffScratch[0] = dcPred;
        } else {
            this.coeffScratch[0] = dcPred + this.readBits(valueBits);
            dcPred = this.coeffScratch[0];
        }

        int coeffPos = 1;
        int[] acLookup = lumaAcLookup;
        if (acIndex == 1) {
            acLookup = chromaAcLookup;
        }

        while (true) {
            int acValue = acLookup[this.bitBuffer >>> 16];
            int symbol = acValue & 0xffff;
            int bitCountDelta = acValue >> 16 & 0xffff;
            if (this.bitCount - bitCountDelta <= 0) {
                int nextWord = this.readIntLittle();
                this.bitBuffer = this.bitBuffer << bitCountDelta | (this.bitBufferLow | nextWord >>> this.bitCount) >>> 32 - bitCountDelta;
                this.bitBufferLow = nextWord << bitCountDelta - this.bitCount;
                this.bitCount = 32 + this.bitCount - bitCountDelta;
            } else {
                this.bitBuffer = this.bitBuffer << bitCountDelta | this.bitBufferLow >>> 32 - bitCountDelta;
                this.bitBufferLow <<= bitCountDelta;
                this.bitCount -= bitCountDelta;
            }

            // end of block
            if (symbol == 0) {
                break;
            }

            // run of sixteen zeros
            if (symbol == 240) {
                coeffPos += 16;
                continue;
            }

            int size = symbol & 0xf;
            coeffPos += symbol >> 4;
            if ((coeffPos & ~0x3f) != 0) {
                break;
            }

            int sizeBits = size;
            int value = this.bitBuffer >>> 32 - sizeBits;
            if ((1 << sizeBits - 1 & value) == 0) {
                value += this.bitLengthOffsets[sizeBits];
            }

            if (this.bitCount - sizeBits <= 0) {
                int nextWord = this.readIntLittle();
                this.bitBuffer = this.bitBuffer << sizeBits | (this.bitBufferLow | nextWord >>> this.bitCount) >>> 32 - sizeBits;
                this.bitBufferLow = nextWord << sizeBits - this.bitCount;
                this.bitCount = 32 + this.bitCount - sizeBits;
            } else {
                this.bitBuffer = this.bitBuffer << sizeBits | this.bitBufferLow >>> 32 - sizeBits;
                this.bitBufferLow <<= sizeBits;
                this.bitCount -= sizeBits;
            }

            this.coeffScratch[coeffPos++] = value;
            if ((coeffPos & ~0x3f) != 0) {
                break;
            }
        }

        for (int i = 63; i >= 0; --i) {
            this.coeffBlock[i] = this.coeffScratch[zigzagOrder[i]];
        }

        return dcPred;
    }

    void dequantizeBlock(int[] quanttable, int initialquantstep, int[] output) {
        for(int i = 0; i < 64; ++i) {
            int quantstep = initialquantstep;
            int v = quanttable[i];
            int stepnum = v * 16;
            stepnum /= quantstep;
            if (stepnum <= 0) {
                stepnum = 0;
            }

            if (stepnum > 255) {
                stepnum = 255;
            }

            output[zigzagOrder[i]] = stepnum;
        }

    }

    void dequantizeLuma(float[] coeffs) {
        float[] idctFactors = new float[]{1.0F, 1.3870399F, 1.306563F, 1.1758755F, 1.0F, 0.78569496F, 0.5411961F, 0.27589938F};
        int[] deqBlock = new int[64];
        int[] quantTable = quantLuma0;
        switch(this.lumaTableIndex) {
            case '\u0000':
                quantTable = quantLuma0;
                break;
            case '\u0001':
                quantTable = quantLuma1;
                break;
            case '\u0002':
                quantTable = quantLuma2;
                break;
            case '\u0003':
                quantTable = quantLuma3;
                break;
            case '\u0004':
                quantTable = quantLuma4;
                break;
            case '\u0005':
                quantTable = quantLuma5;
                break;
            case '\u0006':
                quantTable = quantLuma6;
                break;
            case '\u0007':
                quantTable = quantLuma7;
                break;
            case '\b':
                quantTable = quantLuma8;
                break;
            case '\t':
                quantTable = quantLuma9;
                break;
            case '\n':
                quantTable = quantLuma10;
                break;
            case '\u000b':
                quantTable = quantLuma11;
        }

        this.dequantizeBlock(quantTable, this.quantScale0, deqBlock);

        for(int i = 0; i <= 63; ++i) {
            coeffs[i] = deqBlock[zigzagOrder[i]];
        }

        int p = 0;

        for(int v = 0; v <= 7; ++v) {
            for(int u = 0; u <= 7; ++u) {
                coeffs[p] *= idctFactors[v] * idctFactors[u];
                ++p;
            }
        }

    }

    void dequantizeCb(float[] coeffs) {
        float[] idctFactors = new float[]{1.0F, 1.3870399F, 1.306563F, 1.1758755F, 1.0F, 0.78569496F, 0.5411961F, 0.27589938F};
        int[] deqBlock = new int[64];
        int[] quantTable = quantLuma0;
        if (this.tableSelect == 1) {
            switch(this.lumaTableIndex) {
                case '\u0000':
                    quantTable = quantLuma0;
                    break;
                case '\u0001':
                    quantTable = quantLuma1;
                    break;
                case '\u0002':
                    quantTable = quantLuma2;
                    break;
                case '\u0003':
                    quantTable = quantLuma3;
                    break;
                case '\u0004':
                    quantTable = quantLuma4;
                    break;
                case '\u0005':
                    quantTable = quantLuma5;
                    break;
                case '\u0006':
                    quantTable = quantLuma6;
                    break;
                case '\u0007':
                    quantTable = quantLuma7;
                    break;
                case '\b':
                    quantTable = quantLuma8;
                    break;
                case '\t':
                    quantTable = quantLuma9;
                    break;
                case '\n':
                    quantTable = quantLuma10;
                    break;
                case '\u000b':
                    quantTable = quantLuma11;
            }
        } else {
            switch(this.chromaTableIndex) {
                case '\u0000':
                    quantTable = quantChroma0;
                    break;
                case '\u0001':
                    quantTable = quantChroma1;
                    break;
                case '\u0002':
                    quantTable = quantChroma2;
                    break;
                case '\u0003':
                    quantTable = quantChroma3;
                    break;
                case '\u0004':
                    quantTable = quantChroma4;
                    break;
                case '\u0005':
                    quantTable = quantChroma5;
                    break;
                case '\u0006':
                    quantTable = quantChroma6;
                    break;
                case '\u0007':
                    quantTable = quantChroma7;
                    break;
                case '\b':
                    quantTable = quantChroma8;
                    break;
                case '\t':
                    quantTable = quantChroma9;
                    break;
                case '\n':
                    quantTable = quantChroma10;
                    break;
                case '\u000b':
                    quantTable = quantChroma11;
            }
        }

        this.dequantizeBlock(quantTable, this.quantScale1, deqBlock);

        for(int i = 0; i <= 63; ++i) {
            coeffs[i] = deqBlock[zigzagOrder[i]];
        }

        int idx = 0;

        for(int v = 0; v <= 7; ++v) {
            for(int u = 0; u <= 7; ++u) {
                coeffs[idx] *= idctFactors[v] * idctFactors[u];
                ++idx;
            }
        }

    }

    void dequantizeCr(float[] coeffs) {
        float[] idctFactors = new float[]{1.0F, 1.3870399F, 1.306563F, 1.1758755F, 1.0F, 0.78569496F, 0.5411961F, 0.27589938F};
        int[] deqBlock = new int[64];
        int[] quantTable = quantLuma0;
        switch(this.quantIndex) {
            case 0:
                quantTable = quantLuma0;
                break;
            case 1:
                quantTable = quantLuma1;
                break;
            case 2:
                quantTable = quantLuma2;
                break;
            case 3:
                quantTable = quantLuma3;
                break;
            case 4:
                quantTable = quantLuma4;
                break;
            case 5:
                quantTable = quantLuma5;
                break;
            case 6:
                quantTable = quantLuma6;
                break;
            case 7:
                quantTable = quantLuma7;
                break;
            case 8:
                quantTable = quantLuma8;
                break;
            case 9:
                quantTable = quantLuma9;
                break;
            case 10:
                quantTable = quantLuma10;
                break;
            case 11:
                quantTable = quantLuma11;
        }

        this.dequantizeBlock(quantTable, this.quantScale2, deqBlock);

        for(int i = 0; i <= 63; ++i) {
            coeffs[i] = deqBlock[zigzagOrder[i]];
        }

        int idx = 0;

        for(int v = 0; v <= 7; ++v) {
            for(int u = 0; u <= 7; ++u) {
                coeffs[idx] *= idctFactors[v] * idctFactors[u];
                ++idx;
            }
        }

    }

    void dequantizeChromaAlt(float[] coeffs) {
        float[] idctFactors = new float[]{1.0F, 1.3870399F, 1.306563F, 1.1758755F, 1.0F, 0.78569496F, 0.5411961F, 0.27589938F};
        int[] deqBlock = new int[64];
        int[] quantTable = quantLuma0;
        if (this.tableSelect == 1) {
            switch(this.quantIndex) {
                case 0:
                    quantTable = quantLuma0;
                    break;
                case 1:
                    quantTable = quantLuma1;
                    break;
                case 2:
                    quantTable = quantLuma2;
                    break;
                case 3:
                    quantTable = quantLuma3;
                    break;
                case 4:
                    quantTable = quantLuma4;
                    break;
                case 5:
                    quantTable = quantLuma5;
                    break;
                case 6:
                    quantTable = quantLuma6;
                    break;
                case 7:
                    quantTable = quantLuma7;
                    break;
                case 8:
                    quantTable = quantLuma8;
                    break;
                case 9:
                    quantTable = quantLuma9;
                    break;
                case 10:
                    quantTable = quantLuma10;
                    break;
                case 11:
                    quantTable = quantLuma11;
            }
        } else {
            switch(this.quantIndex) {
                case 0:
                    quantTable = quantChroma0;
                    break;
                case 1:
                    quantTable = quantChroma1;
                    break;
                case 2:
                    quantTable = quantChroma2;
                    break;
                case 3:
                    quantTable = quantChroma3;
                    break;
                case 4:
                    quantTable = quantChroma4;
                    break;
                case 5:
                    quantTable = quantChroma5;
                    break;
                case 6:
                    quantTable = quantChroma6;
                    break;
                case 7:
                    quantTable = quantChroma7;
                    break;
                case 8:
                    quantTable = quantChroma8;
                    break;
                case 9:
                    quantTable = quantChroma9;
                    break;
                case 10:
                    quantTable = quantChroma10;
                    break;
                case 11:
                    quantTable = quantChroma11;
            }
        }

        this.dequantizeBlock(quantTable, this.quantScale3, deqBlock);

        for(int i = 0; i <= 63; ++i) {
            coeffs[i] = deqBlock[zigzagOrder[i]];
        }

        int idx = 0;

        for(int v = 0; v <= 7; ++v) {
            for(int u = 0; u <= 7; ++u) {
                coeffs[idx] *= idctFactors[v] * idctFactors[u];
                ++idx;
            }
        }

    }

    int dequantizeAllBlocks() {
        this.dequantizeLuma(this.dctCoefficients[0]);
        this.dequantizeCb(this.dctCoefficients[1]);
        this.dequantizeCr(this.dctCoefficients[2]);
        this.dequantizeChromaAlt(this.dctCoefficients[3]);
        return 1;
    }

    // Fixed-point AAN inverse DCT: columns into idctTemp, then rows into pixelBlock through the range table
    void inverseDct(int[] block, int mcublockindex, int index) {
        int rowinindex = 0;
        int rowoutindex = 0;
        int col = 8;
        int colinindex = 0;

        for(int c = 8; c > 0; --c) {
            if ((block[rowinindex + 8] | block[rowinindex + 16] | block[rowinindex + 24] | block[rowinindex + 32] | block[rowinindex + 40] | block[rowinindex + 48] | block[rowinindex + 56]) == 0) {
                int v = (int)(block[rowinindex + 0] * this.dctCoefficients[index][colinindex + 0]);
                this.idctTemp[rowoutindex + 0] = v;
                this.idctTemp[rowoutindex + 8] = v;
                this.idctTemp[rowoutindex + 16] = v;
                this.idctTemp[rowoutindex + 24] = v;
                this.idctTemp[rowoutindex + 32] = v;
                this.idctTemp[rowoutindex + 40] = v;
                this.idctTemp[rowoutindex + 48] = v;
                this.idctTemp[rowoutindex + 56] = v;
                ++rowinindex;
                ++colinindex;
                ++rowoutindex;
            } else {
                int in0 = (int)(block[rowinindex + 0] * this.dctCoefficients[index][colinindex + 0]);
                int in2 = (int)(block[rowinindex + 16] * this.dctCoefficients[index][colinindex + 16]);
                int in4 = (int)(block[rowinindex + 32] * this.dctCoefficients[index][colinindex + 32]);
                int in6 = (int)(block[rowinindex + 48] * this.dctCoefficients[index][colinindex + 48]);
                int sum04 = in0 + in4;
                int diff04 = in0 - in4;
                int sum26 = in2 + in6;
                int diff26 = ((in2 - in6) * 362 >> 8) - sum26;
                int even0 = sum04 + sum26;
                int even3 = sum04 - sum26;
                int even1 = diff04 + diff26;
                int even2 = diff04 - diff26;
                int in1 = (int)(block[rowinindex + 8] * this.dctCoefficients[index][colinindex + 8]);
                int in3 = (int)(block[rowinindex + 24] * this.dctCoefficients[index][colinindex + 24]);
                int in5 = (int)(block[rowinindex + 40] * this.dctCoefficients[index][colinindex + 40]);
                int in7 = (int)(block[rowinindex + 56] * this.dctCoefficients[index][colinindex + 56]);
                int sum53 = in5 + in3;
                int diff53 = in5 - in3;
                int sum17 = in1 + in7;
                int diff17 = in1 - in7;
                int odd7 = sum17 + sum53;
                int odd11 = (sum17 - sum53) * 362 >> 8;
                int rot = (diff53 + diff17) * 473 >> 8;
                int odd10 = (diff17 * 277 >> 8) - rot;
                int odd6 = (diff53 * -669 >> 8) + rot - odd7;
                int odd5 = odd11 - odd6;
                int odd4 = odd10 + odd5;
                this.idctTemp[rowoutindex + 0] = even0 + odd7;
                this.idctTemp[rowoutindex + 56] = even0 - odd7;
                this.idctTemp[rowoutindex + 8] = even1 + odd6;
                this.idctTemp[rowoutindex + 48] = even1 - odd6;
                this.idctTemp[rowoutindex + 16] = even2 + odd5;
                this.idctTemp[rowoutindex + 40] = even2 - odd5;
                this.idctTemp[rowoutindex + 32] = even3 + odd4;
                this.idctTemp[rowoutindex + 24] = even3 - odd4;
                ++rowinindex;
                ++colinindex;
                ++rowoutindex;
            }
        }

        int tempRow = 0;

        for(int r = 0; r < 8; ++r) {
            int outRow = r << 3;
            int sum04 = this.idctTemp[tempRow + 0] + this.idctTemp[tempRow + 4];
            int diff04 = this.idctTemp[tempRow + 0] - this.idctTemp[tempRow + 4];
            int sum26 = this.idctTemp[tempRow + 2] + this.idctTemp[tempRow + 6];
            int diff26 = ((this.idctTemp[tempRow + 2] - this.idctTemp[tempRow + 6]) * 362 >> 8) - sum26;
            int even0 = sum04 + sum26;
            int even3 = sum04 - sum26;
            int even1 = diff04 + diff26;
            int even2 = diff04 - diff26;
            int sum53 = this.idctTemp[tempRow + 5] + this.idctTemp[tempRow + 3];
            int diff53 = this.idctTemp[tempRow + 5] - this.idctTemp[tempRow + 3];
            int sum17 = this.idctTemp[tempRow + 1] + this.idctTemp[tempRow + 7];
            int diff17 = this.idctTemp[tempRow + 1] - this.idctTemp[tempRow + 7];
            int odd7 = sum17 + sum53;
            int odd11 = (sum17 - sum53) * 362 >> 8;
            int rot = (diff53 + diff17) * 473 >> 8;
            int odd10 = (diff17 * 277 >> 8) - rot;
            int odd6 = (diff53 * -669 >> 8) + rot - odd7;
            int odd5 = odd11 - odd6;
            int odd4 = odd10 + odd5;
            pixelBlock[mcublockindex + outRow + 0] = this.idctRangeTable[384 + (even0 + odd7 >> 3) & 0x3ff];
            pixelBlock[mcublockindex + outRow + 7] = this.idctRangeTable[384 + (even0 - odd7 >> 3) & 0x3ff];
            pixelBlock[mcublockindex + outRow + 1] = this.idctRangeTable[384 + (even1 + odd6 >> 3) & 0x3ff];
            pixelBlock[mcublockindex + outRow + 6] = this.idctRangeTable[384 + (even1 - odd6 >> 3) & 0x3ff];
            pixelBlock[mcublockindex + outRow + 2] = this.idctRangeTable[384 + (even2 + odd5 >> 3) & 0x3ff];
            pixelBlock[mcublockindex + outRow + 5] = this.idctRangeTable[384 + (even2 - odd5 >> 3) & 0x3ff];
            pixelBlock[mcublockindex + outRow + 4] = this.idctRangeTable[384 + (even3 + odd4 >> 3) & 0x3ff];
            pixelBlock[mcublockindex + outRow + 3] = this.idctRangeTable[384 + (even3 - odd4 >> 3) & 0x3ff];
            tempRow += 8;
        }

    }

    int readIntLittle() {
        if (bigEndian) {
            return this.readIntBig();
        } else {
            int value = this.inputData[readPos + 0] & 255 | this.inputData[readPos + 1] << 8 & '\uff00' | this.inputData[readPos + 2] << 16 & 16711680 | this.inputData[readPos + 3] << 24 & -16777216;
            readPos += 4;
            return value;
        }
    }

    int readIntBig() {
        int value = this.inputData[readPos + 3] & 255 | this.inputData[readPos + 2] << 8 & '\uff00' | this.inputData[readPos + 1] << 16 & 16711680 | this.inputData[readPos + 0] << 24 & -16777216;
        readPos += 4;
        return value;
    }

    void skipBitsCounted(int count) {
        if (this.bitCount - count <= 0) {
            int nextWord = this.readIntLittle();
            this.bitBuffer = this.bitBuffer << count | (this.bitBufferLow | nextWord >>> this.bitCount) >>> 32 - count;
            this.bitBufferLow = nextWord << count - this.bitCount;
            this.bitCount = 32 + this.bitCount - count;
            this.bitsSkipped += 32 - this.bitCount;
        } else {
            this.bitsSkipped += count + 32 - this.bitCount;
            this.bitBuffer = this.bitBuffer << count | this.bitBufferLow >>> 32 - count;
            this.bitBufferLow <<= count;
            this.bitCount -= count;
        }

    }

    void nextBlock() {
        ++this.blockCol;
        if (this.blockCol >= this.blockCols) {
            ++this.blockRow;
            this.blockCol = 0;
        }

    }

    void allocateDctBlocks() {
        for(int i = 0; i <= 3; ++i) {
            this.dctCoefficients[i] = new float[64];
        }

    }

    void initRangeTable() {
        this.idctRangeTable = new int[1408];

        int i;
        for(i = 0; i < 256; ++i) {
            this.idctRangeTable[i] = 0;
        }

        for(i = 0; i < 256; ++i) {
            this.idctRangeTable[256 + i] = i;
        }

        for(i = 256; i < 640; ++i) {
            this.idctRangeTable[256 + i] = 255;
        }

        for(i = 0; i < 384; ++i) {
            this.idctRangeTable[896 + i] = 0;
        }

        for(i = 0; i < 128; ++i) {
            this.idctRangeTable[256 + i + 1024] = i;
        }

    }

    void setAlignment(int align) {
        this.alignment = align;
    }

    void writeColorMacroblock(int x, int y, int[] src, WritableRaster raster) {
        int yIndex = 0;
        int yIndex2 = 8;
        int cbIndex = 256;
        int crIndex = cbIndex + 64;
        int cb = 0;
        int cr = 0;
        int[] lumaBases = new int[]{0, 4, 32, 36};
        int idx = 0;

        for(int s = 0; s < 4; ++s) {
            int pixel1 = 0;
            int pixel2 = 8;
            int chromaIndex;
            if (s <= 1) {
                chromaIndex = s * 4;
            } else {
                chromaIndex = 32 + (s - 2) * 4;
            }

            for(int j = 0; j < 8; j += 2) {
                for(int k = 0; k < 8; k += 2) {
                    cb = src[cbIndex + chromaIndex] - 128;
                    cr = src[crIndex + chromaIndex] - 128;
                    ++chromaIndex;
                    int chromaRed = 409 * cr + 128;
                    int chromaGreen = -100 * cb - 208 * cr + 128;
                    int chromaBlue = 516 * cb + 128;

                    int y1 = src[yIndex] - 16;
                    int redSum = 298 * y1 + chromaRed;
                    int greenSum = 298 * y1 + chromaGreen;
                    int blue = 298 * y1 + chromaBlue >> 8;
                    int red;
                    if (redSum < 0) {
                        red = 0;
                    } else if (redSum > 65280) {
                        red = 65280;
                    } else {
                        red = redSum & 0xff00;
                    }

                    int green;
                    if (greenSum < 0) {
                        green = 0;
                    } else if (greenSum > 65280) {
                        green = 65280;
                    } else {
                        green = greenSum & 0xff00;
                    }

                    if (blue < 0) {
                        blue = 0;
                    } else if (blue >= 256) {
                        blue = 255;
                    }

                    this.rgbBuffer[pixel1] = red << 8 | green | blue;
                    ++yIndex;
                    ++pixel1;

                    y1 = src[yIndex] - 16;
                    redSum = 298 * y1 + chromaRed;
                    greenSum = 298 * y1 + chromaGreen;
                    blue = 298 * y1 + chromaBlue >> 8;
                    if (redSum < 0) {
                        red = 0;
                    } else if (redSum > 65280) {
                        red = 65280;
                    } else {
                        red = redSum & 0xff00;
                    }

                    if (greenSum < 0) {
                        green = 0;
                    } else if (greenSum > 65280) {
                        green = 65280;
                    } else {
                        green = greenSum & 0xff00;
                    }

                    if (blue < 0) {
                        blue = 0;
                    } else if (blue >= 256) {
                        blue = 255;
                    }

                    this.rgbBuffer[pixel1] = red << 8 | green | blue;
                    ++yIndex;
                    ++pixel1;

                    y1 = src[yIndex2] - 16;
                    redSum = 298 * y1 + chromaRed;
                    greenSum = 298 * y1 + chromaGreen;
                    blue = 298 * y1 + chromaBlue >> 8;
                    if (redSum < 0) {
                        red = 0;
                    } else if (redSum > 65280) {
                        red = 65280;
                    } else {
                        red = redSum & 0xff00;
                    }

                    if (greenSum < 0) {
                        green = 0;
                    } else if (greenSum > 65280) {
                        green = 65280;
                    } else {
                        green = greenSum & 0xff00;
                    }

                    if (blue < 0) {
                        blue = 0;
                    } else if (blue >= 256) {
                        blue = 255;
                    }

                    this.rgbBuffer[pixel2] = red << 8 | green | blue;
                    ++yIndex2;
                    ++pixel2;

                    y1 = src[yIndex2] - 16;
                    redSum = 298 * y1 + chromaRed;
                    greenSum = 298 * y1 + chromaGreen;
                    blue = 298 * y1 + chromaBlue >> 8;
                    if (redSum < 0) {
                        red = 0;
                    } else if (redSum > 65280) {
                        red = 65280;
                    } else {
                        red = redSum & 0xff00;
                    }

                    if (greenSum < 0) {
                        green = 0;
                    } else if (greenSum > 65280) {
                        green = 65280;
                    } else {
                        green = greenSum & 0xff00;
                    }

                    if (blue < 0) {
                        blue = 0;
                    } else if (blue >= 256) {
                        blue = 255;
                    }

                    this.rgbBuffer[pixel2] = red << 8 | green | blue;
                    ++yIndex2;
                    ++pixel2;
                }

                chromaIndex += 4;
                pixel1 += 8;
                pixel2 += 8;
                yIndex += 8;
                yIndex2 += 8;
                cb += 8;
                cr += 8;
            }

            idx = (s & 1) * 8;
            int dy = 0;
            if (s > 1) {
                dy = 8;
            }

            int pixX = (x << 4) + idx;
            int pixY = (y << 4) + dy;
            AppUtils.copyRowsToRaster(raster, pixX, pixY, 8, 8, this.rgbBuffer);
        }

    }

    void writeGrayBlock16(int x, int y, int[] src, WritableRaster raster) {
        int[] blocksoffset = new int[]{0, 64, 128, 192};
        AppUtils.setRasterTarget(raster);
        int p = 0;

        for(int r = 0; r < 16; ++r) {
            int blocksoffsetidx = r >> 3 << 1;
            int rowOffset = r >> 1 << 3;

            for(int c = 0; c < 16; ++c) {
                int coeff = src[blocksoffset[blocksoffsetidx + (c >> 3)]++];
                int y1 = yRangeTable[coeff] + 128 >> 8;
                if (y1 < 0) {
                    y1 = 0;
                } else if (y1 >= 256) {
                    y1 = 255;
                }

                this.rgbBuffer[p++] = y1 << 16 | y1 << 8 | y1;
            }
        }

        AppUtils.drawRowsUpward(x << 4, y << 4, 16, 16, this.rgbBuffer);
    }

    void writeColorBlock(int x, int y, int[] src, int isColor, WritableRaster raster) {
        int[] blockOffsets2 = new int[]{0, 64, 128, 192};
        int outIndex = 0;
        AppUtils.setRasterTarget(raster);
        if (this.macroblockMode == 0) {
            int cbBase = 64;
            int crBase = cbBase + 64;
            int rowStart = 0;

            for(int row = 0; row < 8; ++row) {
                for(int col = 0; col < 8; ++col) {
                    int pos = (row << 3) + col;
                    int luma = src[pos];
                    if (isColor != 0) {
                        int cbb = src[cbBase + pos];
                        int crb = src[crBase + pos];
                        int yBase = yRangeTable[luma];
                        int y1 = yBase + crRedTable[crb];
                        int y2 = yBase + cbGreenTable[cbb] + crGreenTable[crb];
                        int y3 = yBase + cbBlueTable[cbb] >> 8;
                        int red;
                        if (y1 < 0) {
                            red = 0;
                        } else if (y1 > 65280) {
                            red = 65280;
                        } else {
                            red = y1 & 0xff00;
                        }

                        int green;
                        if (y2 < 0) {
                            green = 0;
                        } else if (y2 > 65280) {
                            green = 65280;
                        } else {
                            green = y2 & 0xff00;
                        }

                        if (y3 < 0) {
                            y3 = 0;
                        } else if (y3 >= 256) {
                            y3 = 255;
                        }

                        this.rgbBuffer[outIndex++] = red << 8 | green | y3;
                    } else {
                        int y1 = yRangeTable[luma] + 128 >> 8;
                        if (y1 < 0) {
                            y1 = 0;
                        } else if (y1 >= 256) {
                            y1 = 255;
                        }

                        this.rgbBuffer[outIndex++] = y1 << 16 | y1 << 8 | y1;
                    }
                }
            }
        } else {
            int cbBase = 256;
            int crBase = cbBase + 64;

            for(int row = 0; row < this.blockHeight; ++row) {
                int blocksoffsetidx = row >> 3 << 1;
                int offY = row >> 1 << 3;

                for(int col = 0; col < this.blockWidth; ++col) {
                    int luma = src[blockOffsets2[blocksoffsetidx + (col >> 3)]++];
                    if (isColor != 0) {
                        int chromaPos = offY + (col >> 1);
                        int cbb = src[cbBase + chromaPos];
                        int crb = src[crBase + chromaPos];
                        int yBase = yRangeTable[luma];
                        int y1 = yBase + crRedTable[crb];
                        int y2 = yBase + cbGreenTable[cbb] + crGreenTable[crb];
                        int y3 = yBase + cbBlueTable[cbb] >> 8;
                        int red;
                        if (y1 < 0) {
                            red = 0;
                        } else if (y1 > 65280) {
                            red = 65280;
                        } else {
                            red = y1 & 0xff00;
                        }

                        int green;
                        if (y2 < 0) {
                            green = 0;
                        } else if (y2 > 65280) {
                            green = 65280;
                        } else {
                            green = y2 & 0xff00;
                        }

                        if (y3 < 0) {
                            y3 = 0;
                        } else if (y3 >= 256) {
                            y3 = 255;
                        }

                        this.rgbBuffer[outIndex++] = red << 8 | green | y3;
                    } else {
                        int y1 = yRangeTable[luma] + 128 >> 8;
                        if (y1 < 0) {
                            y1 = 0;
                        } else if (y1 >= 256) {
                            y1 = 255;
                        }

                        this.rgbBuffer[outIndex++] = y1 << 16 | y1 << 8 | y1;
                    }
                }
            }
        }

        AppUtils.drawRowsUpward(x * this.blockWidth, y * this.blockHeight, this.blockWidth, this.blockHeight, this.rgbBuffer);
    }

    int decodeMacroblock(int mbX, int mbY, WritableRaster raster, int dctIndex) {
        int origPos = this.readPos - 8;
        int dcPredYOrig = this.dcPredY;
        int dcPredCrOrig = this.dcPredCr;
        int dcPredCbOrig = this.dcPredCb;
        int blockbase;
        if (this.tableState == 0) {
            blockbase = 0;
            this.componentIndex = 0;
            this.dcPredY = this.decodeDcAcBlock(this.lumaDcTableIndex, this.lumaAcTableIndex, this.dcPredY);
            this.inverseDct(this.coeffBlock, blockbase, dctIndex);
            if (this.macroblockMode == 1) {
                blockbase += 64;
                ++this.componentIndex;
                this.dcPredY = this.decodeDcAcBlock(this.lumaDcTableIndex, this.lumaAcTableIndex, this.dcPredY);
                this.inverseDct(this.coeffBlock, blockbase, dctIndex);
                blockbase += 64;
                ++this.componentIndex;
                this.dcPredY = this.decodeDcAcBlock(this.lumaDcTableIndex, this.lumaAcTableIndex, this.dcPredY);
                this.inverseDct(this.coeffBlock, blockbase, dctIndex);
                blockbase += 64;
                ++this.componentIndex;
                this.dcPredY = this.decodeDcAcBlock(this.lumaDcTableIndex, this.lumaAcTableIndex, this.dcPredY);
                this.inverseDct(this.coeffBlock, blockbase, dctIndex);
                blockbase += 64;
                ++this.componentIndex;
                this.dcPredCb = this.decodeDcAcBlock(this.cbDcTableIndex, this.cbAcTableIndex, this.dcPredCb);
                this.inverseDct(this.coeffBlock, blockbase, dctIndex + 1);
                blockbase += 64;
                ++this.componentIndex;
                this.dcPredCr = this.decodeDcAcBlock(this.crDcTableIndex, this.crAcTableIndex, this.dcPredCr);
                this.inverseDct(this.coeffBlock, blockbase, dctIndex + 1);
            } else {
                blockbase += 64;
                ++this.componentIndex;
                this.dcPredCb = this.decodeDcAcBlock(this.cbDcTableIndex, this.cbAcTableIndex, this.dcPredCb);
                this.inverseDct(this.coeffBlock, blockbase, dctIndex + 1);
                blockbase += 64;
                ++this.componentIndex;
                this.dcPredCr = this.decodeDcAcBlock(this.crDcTableIndex, this.crAcTableIndex, this.dcPredCr);
                this.inverseDct(this.coeffBlock, blockbase, dctIndex + 1);
            }
        } else {
            blockbase = 0;
            this.componentIndex = 0;
            this.dcPredY = this.decodeDcAcBlock(this.lumaDcTableIndex, this.lumaAcTableIndex, this.dcPredY);
            this.inverseDct(this.coeffBlock, blockbase, dctIndex);
            if (this.macroblockMode == 1) {
                blockbase += 64;
                ++this.componentIndex;
                this.dcPredY = this.decodeDcAcBlock(this.lumaDcTableIndex, this.lumaAcTableIndex, this.dcPredY);
                this.inverseDct(this.coeffBlock, blockbase, dctIndex);
                blockbase += 64;
                ++this.componentIndex;
                this.dcPredY = this.decodeDcAcBlock(this.lumaDcTableIndex, this.lumaAcTableIndex, this.dcPredY);
                this.inverseDct(this.coeffBlock, blockbase, dctIndex);
                blockbase += 64;
                ++this.componentIndex;
                this.dcPredY = this.decodeDcAcBlock(this.lumaDcTableIndex, this.lumaAcTableIndex, this.dcPredY);
                this.inverseDct(this.coeffBlock, blockbase, dctIndex);
                blockbase += 64;
                ++this.componentIndex;
                this.dcPredCb = this.decodeDcAcBlock(this.cbDcTableIndex, this.cbAcTableIndex, this.dcPredCb);
                blockbase += 64;
                ++this.componentIndex;
                this.dcPredCr = this.decodeDcAcBlock(this.crDcTableIndex, this.crAcTableIndex, this.dcPredCr);
            } else {
                blockbase += 64;
                ++this.componentIndex;
                this.dcPredCb = this.decodeDcAcBlock(this.cbDcTableIndex, this.cbAcTableIndex, this.dcPredCb);
                blockbase += 64;
                ++this.componentIndex;
                this.dcPredCr = this.decodeDcAcBlock(this.crDcTableIndex, this.crAcTableIndex, this.dcPredCr);
            }
        }

        if (this.macroblockMode != 0) {
            this.writeColorMacroblock(mbX, mbY, this.pixelBlock, raster);
        } else {
            this.writeColorBlock(mbX, mbY, this.pixelBlock, 2, raster);
        }

        int finalPos = this.readPos;
        if (this.sendBlockData) {
            int posblock = 0;
            if (this.macroblockMode == 0) {
                posblock |= 4;
            }

            if (this.tableState != 0) {
                posblock |= 2;
            }

            // DC predictors are sent as 12-bit sign/magnitude values
            int dcpred = dcPredYOrig & 0xffff;
            if (dcpred > 2048) {
                dcpred = ~dcpred & 0xffff & 0x7fff | 0x800;
            }

            int dcpredCr = dcPredCrOrig & 0xffff;
            if (dcpredCr > 2048) {
                dcpredCr = ~dcpredCr & 0xffff & 0x7fff | 0x800;
            }

            int dcpredCb = dcPredCbOrig & 0xffff;
            if (dcpredCb > 2048) {
                dcpredCb = ~dcpredCb & 0xffff & 0x7fff | 0x800;
            }

            int pos = finalPos - origPos;
            System.arraycopy(this.inputData, origPos, this.outputBuffer, 5, pos);
            pos += 5;
            this.outputBuffer[pos] = 0;
            this.outputBuffer[pos + 1] = 0;
            this.outputBuffer[pos + 2] = 0;
            this.outputBuffer[pos + 3] = 0;
            AppUtils.convertEndianness(this.outputBuffer, 5, pos - 5);

            if (this.bitsSkipped > 8) {
                int skippedBytes = this.bitsSkipped / 8;
                pos -= this.bitsSkipped / 8;
                this.bitsSkipped %= 8;
                System.arraycopy(this.outputBuffer, 5 + skippedBytes, this.outputBuffer, 5, pos);
            }

            if (this.bitsSkipped >= 1) {
                posblock |= 1;
                int fillBits = this.bitsSkipped - 1;
                int mask = 128;

                for(int i = 0; i < fillBits; ++i) {
                    this.outputBuffer[5] |= mask;
                    mask >>= 1;
                }

                this.outputBuffer[5] &= ~mask;
            }

            this.outputBuffer[0] = (byte)(0 | this.qualityShift << 4 | dcpred >> 8 & 0xf);
            this.outputBuffer[1] = (byte)(dcpred & 0xff);
            this.outputBuffer[2] = (byte)(dcpredCb >> 4 & 0xff);
            this.outputBuffer[3] = (byte)(dcpredCb << 4 & 0xf0 | dcpredCr >> 8 & 0xf);
            this.outputBuffer[4] = (byte)(dcpredCr & 0xff);
            VirtualDriveManager.getInstance().getVMInterface().setVideoBlockData(posblock, mbX, mbY, this.outputBuffer, 0, pos, 20, this.quality);
        }

        int finalDcY = this.dcPredY;
        int finalDcCr = this.dcPredCr;
        int finalDcCb = this.dcPredCb;
        return 1;
    }

    void setStreaming(boolean sendBlocks) {
        this.sendBlockData = sendBlocks;
    }

    void initPaletteColors(ChannelStateB p) {
        for(int i = 0; i < 4; ++i) {
            p.bytes[i] = (byte)i;
        }

        p.values[0] = 32896;
        p.values[1] = 16744576;
        p.values[2] = 8421504;
        p.values[3] = 12615808;
    }

    int decodePaletteBlock(int mbX, int mbY, WritableRaster raster, int tabIndex, ChannelStateB pt) {
        if (pt.flag == 0) {
            for(int j = 0; j < 64; ++j) {
                this.pixelBlock[j + 0] = pt.values[pt.bytes[0]] & 0xffffff;
            }
        } else {
            for(int j = 0; j < 64; ++j) {
                int palIndex = this.peekBits(pt.flag);
                this.pixelBlock[j + 0] = pt.values[pt.bytes[palIndex]] & 0xffffff;
                this.skipBits(pt.flag);
            }
        }

        this.writePaletteMacroblock(mbX, mbY, this.pixelBlock, raster);
        return 1;
    }

    // Each of the 64 palette entries covers a 2x2 pixel cell of the 16x16 macroblock
    private void writePaletteMacroblock(int x, int y, int[] src, WritableRaster raster) {
        for (int s = 0; s < 4; ++s) {
            int base = (s >> 1) * 32 + (s & 1) * 4;
            for (int p = 0; p < 64; ++p) {
                this.rgbBuffer[p] = src[base + (p >> 4) * 8 + ((p & 7) >> 1)];
            }

            AppUtils.copyRowsToRaster(raster, (x << 4) + (s & 1) * 8, (y << 4) + (s >> 1) * 8, 8, 8, this.rgbBuffer);
        }
    }

    public void setQuality(int qualityReq, int qualityFormat) {
        this.quantScale0 = 0;
        this.quantScale1 = 0;
        this.quantScale2 = 0;
        this.quantScale3 = 0;
        this.tableSelect = 0;
        if (this.quantScale2 == 0) {
            this.quantScale2 = 16;
            this.quantScale3 = 16;
        }

        if (this.quantScale0 == 0) {
            this.quantScale0 = 16;
            this.quantScale1 = 16;
        }

        this.applyQuality(qualityReq, qualityFormat);
    }

    private void applyQuality(int qualityReq, int qualityFormat) {
        if (Decode.loaded) {
            this.nativeDecoder.SetQuality(qualityReq);
        }

        if (qualityReq >= 95) {
            qualityReq = 95;
        }

        this.quality = qualityReq;
        // A format of 0 means a percentage that is mapped to a table level
        if (qualityFormat == 0) {
            qualityReq = (qualityReq - 25) / 10;
        }

        if (qualityReq < 0) {
            qualityReq = 0;
        } else if (qualityReq > 11) {
            qualityReq = 11;
        }

        this.qualityShift = qualityReq;
        this.quantIndex = qualityReq;
        this.lumaTableIndex = (char)qualityReq;
        this.chromaTableIndex = (char)qualityReq;
        this.dequantizeAllBlocks();
    }

    public void setMode(int mode) {
        if(this.mode == mode) {
            return;
        } else {
            this.mode = mode;
        }
    }

    int parseFrameHeader(byte[] buffer, int bufferPos) {
        this.lumaDcTableIndex = 0;
        this.cbDcTableIndex = 1;
        this.crDcTableIndex = 1;
        this.lumaAcTableIndex = 0;
        this.cbAcTableIndex = 1;
        this.crAcTableIndex = 1;
        this.setQuality(buffer[0] >> 4 & 15, 1);
        if (bufferPos == 2) {
            short dcValue = (short)(((short)(buffer[0] & 255) & 15) << 8 | (short)(buffer[1] & 255));
            if ((dcValue & 2048) != 0) {
                dcValue = (short)~(dcValue & 2047);
            }

            for(int i = 0; i < 768; ++i) {
                this.pixelBlock[i] = 0;
            }

            int blockPos = 0;
            this.pixelBlock[blockPos] = dcValue;
            if (this.macroblockMode != 0) {
                blockPos += 64;
                this.pixelBlock[blockPos] = dcValue;
                blockPos += 64;
                this.pixelBlock[blockPos] = dcValue;
                blockPos += 64;
                this.pixelBlock[blockPos] = dcValue;
            }

            blockPos += 64;
            this.pixelBlock[blockPos] = 0;
            blockPos += 64;
            this.pixelBlock[blockPos] = 0;
            this.chromaMode = 0;
            return 0;
        }

        char firstDataByte = (char)(buffer[5] & 255);
        int originalbitcount = this.bitCount;
        int grayFlag = originalbitcount & 2;
        int skipCount = originalbitcount & 1;
        if (skipCount != 0) {
            int t6 = 1;
            int ones = 1;

            // count the leading set bits of the first data byte
            for(int mask = 128; ones < 8 && (firstDataByte & mask) != 0; mask >>= 1) {
                ++ones;
            }

            skipCount = ones;
        }

        int skipCopy = skipCount;
        this.bitCount = skipCount;
        short b0 = (short)(buffer[0] & 255);
        short b1 = (short)(buffer[1] & 255);
        short b2 = (short)(buffer[2] & 255);
        short b3 = (short)(buffer[3] & 255);
        short b4 = (short)(buffer[4] & 255);
        this.dcPredY = (b0 & 15) << 8 | b1;
        if ((this.dcPredY & 2048) != 0) {
            this.dcPredY = ~(this.dcPredY & 2047);
        }

        this.dcPredCb = b2 << 4 & 0xff0 | b3 >> 4 & 15;
        if ((this.dcPredCb & 2048) != 0) {
            this.dcPredCb = ~(this.dcPredCb & 2047);
        }

        this.dcPredCr = (b3 & 15) << 8 | b4;
        if ((this.dcPredCr & 2048) != 0) {
            this.dcPredCr = ~(this.dcPredCr & 2047);
        }

        if (grayFlag != 0) {
            this.chromaMode = 0;
        } else {
            this.chromaMode = 2;
        }

        if (bufferPos != 5 && bufferPos != 6) {
            this.inputData = buffer;
            int bitsToSkip = this.bitCount;
            this.readPos = 5;
            this.bitCount = 32;
            this.bitBuffer = this.readIntLittle();
            this.bitBufferLow = this.readIntLittle();
            if (bitsToSkip != 0) {
                this.skipBitsCounted(bitsToSkip);
            }

            return 2;
        }

        for(int i = 0; i < 768; ++i) {
            this.pixelBlock[i] = 0;
        }

        int blockPos = 0;
        this.pixelBlock[blockPos] = this.dcPredY;
        if (this.macroblockMode != 0) {
            blockPos += 64;
            this.pixelBlock[blockPos] = this.dcPredY;
            blockPos += 64;
            this.pixelBlock[blockPos] = this.dcPredY;
            blockPos += 64;
            this.pixelBlock[blockPos] = this.dcPredY;
        }

        blockPos += 64;
        this.pixelBlock[blockPos] = this.dcPredCb;
        blockPos += 64;
        this.pixelBlock[blockPos] = this.dcPredCr;
        return 1;
    }

    public int decodeBlock(int bitsrequired, int x, int y, byte[] buffer, int bufferPos, WritableRaster raster) {
        int count = 1;
        int dctIndex = 0;
        int sepidx = 0;
        if ((bitsrequired & 4) != 0) {
            this.macroblockMode = 0;
            this.blockHeight = 8;
            this.blockWidth = 8;
        } else {
            this.macroblockMode = 1;
            this.blockHeight = 16;
            this.blockWidth = 16;
        }

        bigEndian = true;
        if (this.mode == 2) {
            this.bitCount = bitsrequired;
            sepidx = this.parseFrameHeader(buffer, bufferPos);
        }

        int blocksourceidx = 0;
        this.componentIndex = 0;
        int lumaBlocks;
        if (this.macroblockMode != 0) {
            lumaBlocks = 4;
        } else {
            lumaBlocks = 1;
        }

        int i = 0;
        while (i < lumaBlocks) {
            if (sepidx == 2) {
                this.dcPredY = this.decodeDcAcBlock(this.lumaDcTableIndex, this.lumaAcTableIndex, this.dcPredY);
            } else {
                System.arraycopy(this.pixelBlock, blocksourceidx, this.coeffBlock, 0, 64);
            }

            this.inverseDct(this.coeffBlock, blocksourceidx, dctIndex);
            blocksourceidx += 64;
            ++i;
            ++this.componentIndex;
        }

        if (this.chromaMode == 0) {
            this.writeGrayBlock16(x, y, this.pixelBlock, raster);
            return 1;
        }

        if (this.mode == 5) {
            count = 4;
        }

        i = 0;
        while (i < count) {
            if (sepidx == 2) {
                this.dcPredCb = this.decodeDcAcBlock(this.cbDcTableIndex, this.cbAcTableIndex, this.dcPredCb);
            } else {
                System.arraycopy(this.pixelBlock, blocksourceidx, this.coeffBlock, 0, 64);
            }

            this.inverseDct(this.coeffBlock, blocksourceidx, dctIndex + 1);
            blocksourceidx += 64;
            ++i;
            ++this.componentIndex;
        }

        if (this.mode == 3) {
            this.dcPredCr = this.dcPredCb;
        }

        i = 0;
        while (i < count) {
            if (sepidx == 2) {
                this.dcPredCr = this.decodeDcAcBlock(this.crDcTableIndex, this.crAcTableIndex, this.dcPredCr);
            } else {
                System.arraycopy(this.pixelBlock, blocksourceidx, this.coeffBlock, 0, 64);
            }

            this.inverseDct(this.coeffBlock, blocksourceidx, dctIndex + 1);
            blocksourceidx += 64;
            ++i;
            ++this.componentIndex;
        }

        if (this.chromaMode == 0) {
            this.writeGrayBlock16(x, y, this.pixelBlock, raster);
        } else if (this.macroblockMode != 0) {
            this.writeColorMacroblock(x, y, this.pixelBlock, raster);
        } else {
            this.writeColorBlock(x, y, this.pixelBlock, 2, raster);
        }

        return 1;
    }

    public int decodeFrame(byte[] bytes, int offset, int length, boolean flag, int width, int height, WritableRaster raster) {
        this.inputData = bytes;
        bigEndian = false;
        boolean decodeStatic = false;
        if (Decode.loaded) {
            return this.nativeDecoder.decode_start(width, height, bytes, offset, length, flag);
        } else if (decodeStatic) {
            SampleFileLoader loader = new SampleFileLoader(0);
            this.inputData = loader.data;
            String label = "decode " + this.debugCounter;
            if (this.debugCounter == 0) {
                this.debugCounter = 1;
            } else {
                this.debugCounter = 0;
            }
        }

        this.readPos = 4;
        if ((bytes[this.readPos + 6] & 16) != 0) {
            this.macroblockMode = 0;
        } else {
            this.macroblockMode = 1;
        }

        char tableLevel = (char)(bytes[this.readPos + 6] & 15);
        this.chromaTableIndex = tableLevel;
        this.lumaTableIndex = tableLevel;
        this.quantIndex = tableLevel;
        if (this.macroblockMode != 0) {
            this.blockWidth = 16;
            this.blockHeight = 16;
        } else {
            this.blockWidth = 8;
            this.blockHeight = 8;
        }

        this.blockCols = width / this.blockWidth;
        if (width % this.blockWidth != 0) {
            ++this.blockCols;
        }

        this.blockRows = height / this.blockHeight;
        if (height % this.blockHeight != 0) {
            ++this.blockRows;
        }

        int blockCount = this.blockCols * this.blockRows;
        this.initPaletteColors(this.paletteState);
        if (this.pictureType == 1) {
        }

        this.dcState.count = 16;
        this.totalBlocks = blockCount;
        this.quantScale0 = this.dcState.count;
        this.quantScale1 = this.dcState.count;
        this.quantScale2 = 16;
        this.quantScale3 = 16;
        this.quantIndex = 0;
        this.tableSelect = 0;
        this.paletteIndex = 0;
        this.bitBuffer = this.readIntLittle();
        this.bitBufferLow = this.readIntLittle();
        if (!decodeStatic) {
            this.bitBuffer = this.readIntLittle();
            this.bitBufferLow = this.readIntLittle();
        }

        this.dequantizeAllBlocks();
        this.blockRow = 0;
        this.blockCol = 0;
        this.bitCount = 32;
        this.dcPredCr = 0;
        this.dcPredCb = 0;
        this.dcPredY = 0;
        this.decodedBlocks = 0;
        int startPos = this.readPos;
        this.bitsSkipped = 0;
        return startPos + this.decodeBuffered(length, flag, raster);
    }

    public int decodeBuffered(int bufferpos, boolean doubleBuffering, WritableRaster raster) {
        int nextmcublockstart = this.readPos;
        if (Decode.loaded) {
            return this.nativeDecoder.decode_part(this.inputData, bufferpos, doubleBuffering);
        }

        while (doubleBuffering || bufferpos - (this.readPos - nextmcublockstart) >= 512) {
            this.bitsSkipped = 0;
            // the top four bits of the stream select the block type
            if ((this.bitBuffer >> 28 & 0xfL) == 0L) {
                this.skipBitsCounted(4);
                this.decodeMacroblock(this.blockCol, this.blockRow, raster, 0);
                this.nextBlock();
            } else {
                if ((this.bitBuffer >> 28 & 0xfL) == 9L) {
                    if (Decode.loaded) {
                        DataBufferInt bufferi = (DataBufferInt)raster.getDataBuffer();
                        int[] destination = bufferi.getData();
                        this.nativeDecoder.getDecodeResult(destination);
                    }

                    return 1;
                }

                if ((this.bitBuffer >> 28 & 0xfL) == 8L) {
                    this.blockCol = (this.bitBuffer & 0xff00000) >> 20;
                    this.blockRow = (this.bitBuffer & 0xff000) >> 12;
                    if (this.blockCol > this.blockCols || this.blockRow > this.blockRows) {
                        return 0;
                    }

                    this.skipBitsCounted(20);
                    this.decodeMacroblock(this.blockCol, this.blockRow, raster, 0);
                    this.nextBlock();
                } else if ((this.bitBuffer >> 28 & 0xfL) == 5L) {
                    this.skipBitsCounted(4);
                    this.paletteState.flag = 0;
                    ChannelStateB state = this.paletteState;

                    for(int i = 0; i < 1; ++i) {
                        state.bytes[i] = (byte)(this.bitBuffer >> 29 & 3);
                        if ((this.bitBuffer >> 31 & 1L) == 0L) {
                            this.skipBitsCounted(3);
                        } else {
                            state.values[state.bytes[i]] = this.bitBuffer >> 5 & 0xffffff;
                            this.skipBitsCounted(27);
                        }
                    }

                    this.decodePaletteBlock(this.blockCol, this.blockRow, raster, 0, this.paletteState);
                    this.nextBlock();
                } else if ((this.bitBuffer >> 28 & 0xfL) == 13L) {
                    this.blockCol = (this.bitBuffer & 0xff00000) >> 20;
                    this.blockRow = (this.bitBuffer & 0xff000) >> 12;
                    if (this.blockCol > this.blockCols || this.blockRow > this.blockRows) {
                        return 0;
                    }

                    this.skipBitsCounted(20);
                    this.paletteState.flag = 0;
                    ChannelStateB state = this.paletteState;

                    for(int i = 0; i < 1; ++i) {
                        state.bytes[i] = (byte)(this.bitBuffer >> 29 & 3);
                        if ((this.bitBuffer >> 31 & 1L) == 0L) {
                            this.skipBitsCounted(3);
                        } else {
                            state.values[state.bytes[i]] = this.bitBuffer >> 5 & 0xffffff;
                            this.skipBitsCounted(27);
                        }
                    }

                    this.decodePaletteBlock(this.blockCol, this.blockRow, raster, 0, this.paletteState);
                    this.nextBlock();
                } else if ((this.bitBuffer >> 28 & 0xfL) == 6L) {
                    this.skipBitsCounted(4);
                    this.paletteState.flag = 1;
                    ChannelStateB state = this.paletteState;

                    for(int i = 0; i < 2; ++i) {
                        state.bytes[i] = (byte)(this.bitBuffer >> 29 & 3);
                        if ((this.bitBuffer >> 31 & 1L) == 0L) {
                            this.skipBitsCounted(3);
                        } else {
                            state.values[state.bytes[i]] = this.bitBuffer >> 5 & 0xffffff;
                            this.skipBitsCounted(27);
                        }
                    }

                    this.decodePaletteBlock(this.blockCol, this.blockRow, raster, 0, this.paletteState);
                    this.nextBlock();
                } else if ((this.bitBuffer >> 28 & 0xfL) == 14L) {
                    this.blockCol = (this.bitBuffer & 0xff00000) >> 20;
                    this.blockRow = (this.bitBuffer & 0xff000) >> 12;
                    if (this.blockCol > this.blockCols || this.blockRow > this.blockRows) {
                        return 0;
                    }

                    this.skipBitsCounted(20);
                    this.paletteState.flag = 1;
                    ChannelStateB state = this.paletteState;

                    for(int i = 0; i < 2; ++i) {
                        state.bytes[i] = (byte)(this.bitBuffer >> 29 & 3);
                        if ((this.bitBuffer >> 31 & 1L) == 0L) {
                            this.skipBitsCounted(3);
                        } else {
                            state.values[state.bytes[i]] = this.bitBuffer >> 5 & 0xffffff;
                            this.skipBitsCounted(27);
                        }
                    }

                    this.decodePaletteBlock(this.blockCol, this.blockRow, raster, 0, this.paletteState);
                    this.nextBlock();
                } else if ((this.bitBuffer >> 28 & 0xfL) == 7L) {
                    this.skipBitsCounted(4);
                    this.paletteState.flag = 2;
                    ChannelStateB state = this.paletteState;

                    for(int i = 0; i < 4; ++i) {
                        state.bytes[i] = (byte)(this.bitBuffer >> 29 & 3);
                        if ((this.bitBuffer >> 31 & 1L) == 0L) {
                            this.skipBitsCounted(3);
                        } else {
                            state.values[state.bytes[i]] = this.bitBuffer >> 5 & 0xffffff;
                            this.skipBitsCounted(27);
                        }
                    }

                    this.decodePaletteBlock(this.blockCol, this.blockRow, raster, 0, this.paletteState);
                    this.nextBlock();
                } else if ((this.bitBuffer >> 28 & 0xfL) == 15L) {
                    this.blockCol = (this.bitBuffer & 0xff00000) >> 20;
                    this.blockRow = (this.bitBuffer & 0xff000) >> 12;
                    if (this.blockCol > this.blockCols || this.blockRow > this.blockRows) {
                        return 0;
                    }

                    this.skipBitsCounted(20);
                    this.paletteState.flag = 2;
                    ChannelStateB state = this.paletteState;

                    for(int i = 0; i < 4; ++i) {
                        state.bytes[i] = (byte)(this.bitBuffer >> 29 & 3);
                        if ((this.bitBuffer >> 31 & 1L) == 0L) {
                            this.skipBitsCounted(3);
                        } else {
                            state.values[state.bytes[i]] = this.bitBuffer >> 5 & 0xffffff;
                            this.skipBitsCounted(27);
                        }
                    }

                    this.decodePaletteBlock(this.blockCol, this.blockRow, raster, 0, this.paletteState);
                    this.nextBlock();
                } else if ((this.bitBuffer >> 28 & 0xfL) == 4L) {
                    this.skipBitsCounted(4);
                    this.decodeMacroblock(this.blockCol, this.blockRow, raster, 2);
                    this.nextBlock();
                } else if ((this.bitBuffer >> 28 & 0xfL) == 12L) {
                    this.blockCol = (this.bitBuffer & 0xff00000) >> 20;
                    this.blockRow = (this.bitBuffer & 0xff000) >> 12;
                    if (this.blockCol > this.blockCols || this.blockRow > this.blockRows) {
                        return 0;
                    }

                    this.skipBitsCounted(20);
                    this.decodeMacroblock(this.blockCol, this.blockRow, raster, 2);
                    this.nextBlock();
                }
            }

            ++this.decodedBlocks;
            if (this.progressListener != null) {
                this.progressListener.onEvent(this.totalBlocks, this.blockCol << 4, this.blockRow << 4, 16, 16);
            }

            if (this.decodedBlocks > this.totalBlocks) {
                break;
            }
        }

        return bufferpos - (this.readPos - nextmcublockstart);
    }

    public int getDecodedCount() {
        return this.decodedBlocks;
    }

    public JpegDecoder(EventCallback progress) {
        this.readPos = 0;
        this.lumaDcTableIndex = 0;
        this.cbDcTableIndex = 1;
        this.crDcTableIndex = 1;
        this.lumaAcTableIndex = 0;
        this.cbAcTableIndex = 1;
        this.crAcTableIndex = 1;
        this.dcPredY = 0;
        this.dcPredCb = 0;
        this.dcPredCr = 0;
        this.huffmanTables = new HuffmanTable[2];
        this.huffmanTables[0] = new HuffmanTable();
        this.huffmanTables[1] = new HuffmanTable();
        this.acHuffmanTables = new HuffmanTable[2];
        this.acHuffmanTables[0] = new HuffmanTable();
        this.acHuffmanTables[1] = new HuffmanTable();
        this.coeffBlock = new int[64];
        this.pixelBlock = new int[768];
        this.bitLengthOffsets = new int[17];
        // offsets that turn a raw value with a clear top bit into its negative coefficient
        int offset = 0;
        this.bitLengthOffsets[0] = 0;

        for(short bits = 0; bits <= 15; ++bits) {
            offset = (1 << bits) - (1 << bits + 1) + offset;
            this.bitLengthOffsets[bits + 1] = offset;
        }

        this.dctCoefficients = new float[4][];
        this.initDecodeTables();
        this.paletteState = new ChannelStateB(this);
        this.dcState = new CounterRefB(this);
        this.acState = new CounterRefB(this);
        this.pictureType = 0;
        this.macroblockMode = 1;
        this.subsampleMode = 1;
        this.tableState = 0;
        this.debugCounter = 0;
        initColorTables();
    }
}
