package com.jalvoro.javaclient.product.jpeg;

import com.jalvoro.javaclient.AppUtils;
import com.jalvoro.javaclient.EventCallback;
import com.jalvoro.javaclient.HuffmanTable;

import java.awt.image.WritableRaster;

/**
 * Decodes block-coded video frames (Huffman-coded DCT blocks and palette blocks) into a raster.
 */
public class FrameDecoder {
    public int frameMode = 1;
    public static int[] lumaDcLookup;
    public static int[] chromaDcLookup;
    public static int[] lumaAcLookup;
    public static int[] chromaAcLookup;
    static int[] zeroBlock = new int[64];
    public static final int[] ZIGZAG = { 0, 1, 5, 6, 14, 15, 27, 28, 2, 4, 7, 13, 16, 26, 29, 42,
            3, 8, 12, 17, 25, 30, 41, 43, 9, 11, 18, 24, 31, 40, 44, 53,
            10, 19, 23, 32, 39, 45, 52, 54, 20, 22, 33, 38, 46, 51, 55, 60,
            21, 34, 37, 47, 50, 56, 59, 61, 35, 36, 48, 49, 57, 58, 62, 63 };
    // 以下24个为量化表
    public static final int[] LUMA_QUANT_7 = { 2, 1, 1, 2, 3, 5, 6, 7, 1, 1, 1, 2, 3, 7, 7, 6,
            1, 1, 2, 3, 5, 7, 8, 7, 1, 2, 2, 3, 6, 10, 10, 7,
            2, 2, 4, 7, 8, 13, 12, 9, 3, 4, 6, 8, 10, 13, 14, 11,
            6, 8, 9, 10, 12, 15, 15, 12, 9, 11, 11, 12, 14, 12, 12, 12 };
    public static final int[] CHROMA_QUANT_7 = { 3, 3, 4, 8, 18, 18, 18, 18, 3, 3, 4, 12, 18, 18, 18, 18,
            4, 4, 10, 18, 18, 18, 18, 18, 8, 12, 18, 18, 18, 18, 18, 18,
            18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18,
            18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18 };
    public static final int[] LUMA_QUANT_6 = { 3, 2, 1, 3, 4, 7, 9, 11, 2, 2, 2, 3, 4, 10, 11, 10,
            2, 2, 3, 4, 7, 10, 12, 10, 2, 3, 4, 5, 9, 16, 15, 11,
            3, 4, 6, 10, 12, 20, 19, 14, 4, 6, 10, 12, 15, 19, 21, 17,
            9, 12, 14, 16, 19, 22, 22, 18, 13, 17, 17, 18, 21, 18, 19, 18 };
    public static final int[] CHROMA_QUANT_6 = { 4, 5, 6, 13, 27, 27, 27, 27, 5, 5, 7, 18, 27, 27, 27, 27,
            6, 7, 15, 27, 27, 27, 27, 27, 13, 18, 27, 27, 27, 27, 27, 27,
            27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27,
            27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27 };
    public static final int[] LUMA_QUANT_5 = { 6, 4, 3, 6, 9, 15, 19, 22, 4, 4, 5, 7, 9, 21, 22, 20,
            5, 4, 6, 9, 15, 21, 25, 21, 5, 6, 8, 10, 19, 32, 30, 23,
            6, 8, 13, 21, 25, 40, 38, 28, 9, 13, 20, 24, 30, 39, 42, 34,
            18, 24, 29, 32, 38, 45, 45, 37, 27, 34, 35, 36, 42, 37, 38, 37 };
    public static final int[] CHROMA_QUANT_5 = { 9, 10, 13, 26, 55, 55, 55, 55, 10, 11, 14, 37, 55, 55, 55, 55,
            13, 14, 31, 55, 55, 55, 55, 55, 26, 37, 55, 55, 55, 55, 55, 55,
            55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55,
            55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55 };
    public static final int[] LUMA_QUANT_4 = { 9, 6, 5, 9, 13, 22, 28, 34, 6, 6, 7, 10, 14, 32, 33, 30,
            7, 7, 9, 13, 22, 32, 38, 31, 7, 9, 12, 16, 28, 48, 45, 34,
            10, 12, 20, 31, 38, 61, 57, 43, 13, 19, 30, 36, 45, 58, 63, 51,
            27, 36, 43, 48, 57, 68, 67, 56, 40, 51, 53, 55, 63, 56, 57, 55 };
    public static final int[] CHROMA_QUANT_4 = { 13, 14, 19, 38, 80, 80, 80, 80, 14, 17, 21, 53, 80, 80, 80, 80,
            19, 21, 45, 80, 80, 80, 80, 80, 38, 53, 80, 80, 80, 80, 80, 80,
            80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80 };
    public static final int[] LUMA_QUANT_3 = { 11, 7, 7, 11, 17, 28, 36, 43, 8, 8, 10, 13, 18, 41, 43, 39,
            10, 9, 11, 17, 28, 40, 49, 40, 10, 12, 15, 20, 36, 62, 57, 44,
            12, 15, 26, 40, 48, 78, 74, 55, 17, 25, 39, 46, 58, 74, 81, 66,
            35, 46, 56, 62, 74, 86, 86, 72, 51, 66, 68, 70, 80, 71, 74, 71 };
    public static final int[] CHROMA_QUANT_3 = { 18, 19, 26, 51, 108, 108, 108, 108, 19, 22, 28, 72, 108, 108, 108, 108,
            26, 28, 61, 108, 108, 108, 108, 108, 51, 72, 108, 108, 108, 108, 108, 108,
            108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108,
            108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108 };
    public static final int[] LUMA_QUANT_2 = { 14, 9, 9, 14, 21, 36, 46, 55, 10, 10, 12, 17, 23, 52, 54, 49,
            12, 11, 14, 21, 36, 51, 62, 50, 12, 15, 19, 26, 46, 78, 72, 56,
            16, 19, 33, 50, 61, 98, 93, 69, 21, 31, 49, 58, 73, 94, 102, 83,
            44, 58, 70, 78, 93, 109, 108, 91, 65, 83, 86, 88, 101, 90, 93, 89 };
    public static final int[] CHROMA_QUANT_2 = { 22, 24, 32, 63, 133, 133, 133, 133, 24, 28, 34, 88, 133, 133, 133, 133,
            32, 34, 75, 133, 133, 133, 133, 133, 63, 88, 133, 133, 133, 133, 133, 133,
            133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133,
            133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133 };
    public static final int[] LUMA_QUANT_1 = { 17, 12, 10, 17, 26, 43, 55, 66, 13, 13, 15, 20, 28, 63, 65, 60,
            15, 14, 17, 26, 43, 62, 75, 61, 15, 18, 24, 31, 55, 95, 87, 67,
            19, 24, 40, 61, 74, 119, 112, 84, 26, 38, 60, 70, 88, 113, 123, 100,
            53, 70, 85, 95, 112, 132, 131, 110, 78, 100, 103, 107, 122, 109, 112, 108 };
    public static final int[] CHROMA_QUANT_1 = { 27, 29, 39, 76, 160, 160, 160, 160, 29, 34, 42, 107, 160, 160, 160, 160,
            39, 42, 91, 160, 160, 160, 160, 160, 76, 107, 160, 160, 160, 160, 160, 160,
            160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160,
            160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160 };
    public static final int[] LUMA_QUANT_0 = { 20, 13, 12, 20, 30, 50, 63, 76, 15, 15, 17, 23, 32, 72, 75, 68,
            17, 16, 20, 30, 50, 71, 86, 70, 17, 21, 27, 36, 63, 108, 100, 77,
            22, 27, 46, 70, 85, 136, 128, 96, 30, 43, 68, 80, 101, 130, 141, 115,
            61, 80, 97, 108, 128, 151, 150, 126, 90, 115, 118, 122, 140, 125, 128, 123 };
    public static final int[] CHROMA_QUANT_0 = { 31, 33, 45, 88, 185, 185, 185, 185, 33, 39, 48, 123, 185, 185, 185, 185,
            45, 48, 105, 185, 185, 185, 185, 185, 88, 123, 185, 185, 185, 185, 185, 185,
            185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185,
            185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185 };
    public static final int[] LUMA_QUANT_11 = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 2, 2, 1,
            1, 1, 1, 1, 2, 3, 3, 2, 1, 1, 1, 2, 2, 3, 3, 2,
            1, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 3, 3, 3, 3, 3 };
    public static final int[] CHROMA_QUANT_11 = { 1, 1, 1, 2, 6, 6, 6, 6, 1, 1, 1, 4, 6, 6, 6, 6,
            1, 1, 3, 6, 6, 6, 6, 6, 2, 4, 6, 6, 6, 6, 6, 6,
            6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
            6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6 };
    public static final int[] LUMA_QUANT_10 = { 1, 1, 1, 1, 1, 2, 3, 3, 1, 1, 1, 1, 1, 3, 3, 3,
            1, 1, 1, 1, 2, 3, 4, 3, 1, 1, 1, 1, 3, 5, 5, 3,
            1, 1, 2, 3, 4, 6, 6, 4, 1, 2, 3, 4, 5, 6, 7, 5,
            3, 4, 4, 5, 6, 7, 7, 6, 4, 5, 5, 6, 7, 6, 6, 6 };
    public static final int[] CHROMA_QUANT_10 = { 1, 1, 2, 4, 9, 9, 9, 9, 1, 1, 2, 6, 9, 9, 9, 9,
            2, 2, 5, 9, 9, 9, 9, 9, 4, 6, 9, 9, 9, 9, 9, 9,
            9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
            9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 };
    public static final int[] LUMA_QUANT_9 = { 1, 1, 1, 1, 2, 3, 4, 5, 1, 1, 1, 1, 2, 5, 5, 5,
            1, 1, 1, 2, 3, 5, 6, 5, 1, 1, 2, 2, 4, 8, 7, 5,
            1, 2, 3, 5, 6, 10, 9, 7, 2, 3, 5, 6, 7, 9, 10, 8,
            4, 6, 7, 8, 9, 11, 11, 9, 6, 8, 8, 9, 10, 9, 9, 9 };
    public static final int[] CHROMA_QUANT_9 = { 2, 2, 3, 5, 12, 12, 12, 12, 2, 2, 3, 8, 12, 12, 12, 12,
            3, 3, 7, 12, 12, 12, 12, 12, 5, 8, 12, 12, 12, 12, 12, 12,
            12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
            12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 };
    public static final int[] LUMA_QUANT_8 = { 2, 1, 1, 2, 3, 5, 6, 7, 1, 1, 1, 2, 3, 7, 7, 6,
            1, 1, 2, 3, 5, 7, 8, 7, 1, 2, 2, 3, 6, 10, 10, 7,
            2, 2, 4, 7, 8, 13, 12, 9, 3, 4, 6, 8, 10, 13, 14, 11,
            6, 8, 9, 10, 12, 15, 15, 12, 9, 11, 11, 12, 14, 12, 12, 12 };
    public static final int[] CHROMA_QUANT_8 = { 2, 2, 3, 7, 15, 15, 15, 15, 2, 3, 4, 10, 15, 15, 15, 15,
            3, 4, 8, 15, 15, 15, 15, 15, 7, 10, 15, 15, 15, 15, 15, 15,
            15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
            15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15 };
    private byte[] data;
    private int dataPos;
    int quantScale0;
    int quantScale1;
    int quantScale2;
    int quantScale3;
    int qualityLevel;
    int componentQuality;
    int intraMode;
    int bitBuffer;
    int bitReserve;
    int bitsAvailable;
    // Offsets that turn a JPEG magnitude code into a negative value
    int[] signOffsets;
    int[] clampTable;
    int srcWidth;
    int srcHeight;
    int macroblockCounter;
    int blockX;
    int blockY;
    int componentIndex;
    int yDcPred;
    int cbDcPred;
    int crDcPred;
    int yDcTable;
    int cbDcTable;
    int crDcTable;
    int yAcTable;
    int cbAcTable;
    int crAcTable;
    HuffmanTable[] dcTables;
    HuffmanTable[] acTables;
    float[][] quantMatrices;
    int[] blockCoeffs;
    int[] sampleBuffer;
    int[] rgbBuffer = new int[256];
    EventCallback frameListener = null;
    static boolean useRawBits = false;
    public static int[] lumaRgbTable = new int[256];
    public static int[] crRedTable = new int[256];
    public static int[] cbGreenTable = new int[256];
    public static int[] crGreenTable = new int[256];
    public static int[] cbBlueTable = new int[256];
    int[] zigzagCoeffs = new int[64];
    int[] idctBuffer = new int[64];
    public boolean decodingEnabled = false;
    public boolean drawEnabled = false;
    boolean interlaced = false;
    private ChannelStateA paletteState;
    private CounterRef ySampleState;
    private CounterRef cbcrSampleState;
    int height;
    int width;
    int alignedHeight;
    int alignedWidth;
    int frameFlag;
    char intraQuantSel;
    char interQuantSel;
    char dctVariant;
    char samplingMode;
    char lastSamplingMode;
    int blockMode;
    public int toggleCount;
    int chromaFormat;
    int maxBlocks = 0;
    int mbCols;
    int mbRows;
    int decodedBlocks = 0;

    public FrameDecoder(EventCallback listener) {
        this.dataPos = 0;
        this.yDcTable = 0;
        this.cbDcTable = 1;
        this.crDcTable = 1;
        this.yAcTable = 0;
        this.cbAcTable = 1;
        this.crAcTable = 1;
        this.yDcPred = 0;
        this.cbDcPred = 0;
        this.crDcPred = 0;
        this.dcTables = new HuffmanTable[2];
        this.dcTables[0] = new HuffmanTable();
        this.dcTables[1] = new HuffmanTable();
        this.acTables = new HuffmanTable[2];
        this.acTables[0] = new HuffmanTable();
        this.acTables[1] = new HuffmanTable();
        this.blockCoeffs = new int[64];
        this.sampleBuffer = new int[768];
        this.signOffsets = new int[17];
        int value = 0;
        this.signOffsets[0] = 0;
        for (short bitIndex = 0; bitIndex <= 15; bitIndex++) {
            value = (1 << bitIndex) - (1 << bitIndex + 1) + value;
            this.signOffsets[bitIndex + 1] = value;
        }
        this.quantMatrices = new float[4][];
        this.initTables();
        this.paletteState = new ChannelStateA(this);
        this.ySampleState = new CounterRef(this);
        this.cbcrSampleState = new CounterRef(this);
        this.dctVariant = '\0';
        this.samplingMode = '\u0001';
        this.lastSamplingMode = '\u0001';
        this.blockMode = 0;
        this.toggleCount = 0;
        initColorTables();
    }

    public static void initColorTables() {
        for (int index = 0; index < 256; index++) {
            lumaRgbTable[index] = 298 * (index - 16);
            crRedTable[index] = 409 * (index - 128) + 128;
            cbGreenTable[index] = -100 * (index - 128);
            crGreenTable[index] = -208 * (index - 128) + 128;
            cbBlueTable[index] = 516 * (index - 128) + 128;
        }
    }

    public void buildHuffmanLookup() {
        int dcIndex = 0;
        lumaDcLookup = new int[65536];
        chromaDcLookup = new int[65536];
        lumaAcLookup = new int[65536];
        chromaAcLookup = new int[65536];
        for (int codeLength = 1; codeLength < 17; codeLength++) {
            for (int codeIndex = 0; codeIndex < this.dcTables[0].codeCounts[codeLength]; codeIndex++) {
                int mask = 65535 >> 16 - codeLength << 16 - codeLength;
                for (int value = 0; value < 65536; value++) {
                    if ((value & mask) == this.dcTables[0].firstCodes[codeLength] + codeIndex << 16 - codeLength) {
                        lumaDcLookup[value] = codeLength << 16 | HuffmanTable.lumaDcValues[dcIndex];
                    }
                }
                dcIndex++;
            }
        }
        int chromaDcIndex = 0;
        for (int codeLength = 1; codeLength < 17; codeLength++) {
            for (int codeIndex = 0; codeIndex < this.dcTables[1].codeCounts[codeLength]; codeIndex++) {
                int mask = 65535 >> 16 - codeLength << 16 - codeLength;
                for (int value = 0; value < 65536; value++) {
                    if ((value & mask) == this.dcTables[1].firstCodes[codeLength] + codeIndex << 16 - codeLength) {
                        chromaDcLookup[value] = codeLength << 16 | HuffmanTable.chromaDcValues[chromaDcIndex];
                    }
                }
                chromaDcIndex++;
            }
        }
        int acIndex = 0;
        for (int codeLength = 1; codeLength < 17; codeLength++) {
            for (int codeIndex = 0; codeIndex < this.acTables[0].codeCounts[codeLength]; codeIndex++) {
                int mask = 65535 >> 16 - codeLength << 16 - codeLength;
                for (int value = 0; value < 65536; value++) {
                    if ((value & mask) == this.acTables[0].firstCodes[codeLength] + codeIndex << 16 - codeLength) {
                        lumaAcLookup[value] = codeLength << 16 | HuffmanTable.lumaAcValues[acIndex];
                    }
                }
                acIndex++;
            }
        }
        int chromaAcIndex = 0;
        for (int codeLength = 1; codeLength < 17; codeLength++) {
            for (int codeIndex = 0; codeIndex < this.acTables[1].codeCounts[codeLength]; codeIndex++) {
                int mask = 65535 >> 16 - codeLength << 16 - codeLength;
                for (int value = 0; value < 65536; value++) {
                    if ((value & mask) == this.acTables[1].firstCodes[codeLength] + codeIndex << 16 - codeLength) {
                        chromaAcLookup[value] = codeLength << 16 | HuffmanTable.chromaAcValues[chromaAcIndex];
                    }
                }
                chromaAcIndex++;
            }
        }
    }

    void initTables() {
        this.initBlockBuffers();
        this.initClampTable();
        this.dcTables[0].build(HuffmanTable.lumaDcBits, HuffmanTable.lumaDcValues);
        this.acTables[0].build(HuffmanTable.lumaAcBits, HuffmanTable.lumaAcValues);
        this.dcTables[1].build(HuffmanTable.chromaDcBits, HuffmanTable.chromaDcValues);
        this.acTables[1].build(HuffmanTable.chromaAcBits, HuffmanTable.chromaAcValues);
        this.buildHuffmanLookup();
        HuffmanTable[] lumaTables = this.dcTables;
        HuffmanTable[] lumaTablesCopy = this.dcTables;
        HuffmanTable[] chromaTables = this.acTables;
        this.acTables[1] = null;
        chromaTables[0] = null;
        lumaTablesCopy[1] = null;
        lumaTables[0] = null;
        this.dcTables = null;
        this.acTables = null;
    }

    int peekBits(final int n) {
        return this.bitBuffer >>> 32 - n;
    }

    void skipBits(final int count) {
        int peeked = this.bitBuffer >>> 32 - count;
        if (this.bitsAvailable - count <= 0) {
            final int nextWord = readWord();
            this.bitBuffer = (this.bitBuffer << count | (this.bitReserve | nextWord >>> this.bitsAvailable) >>> 32 - count);
            this.bitReserve = nextWord << count - this.bitsAvailable;
            this.bitsAvailable = 32 + this.bitsAvailable - count;
        } else {
            this.bitBuffer = (this.bitBuffer << count | this.bitReserve >>> 32 - count);
            this.bitReserve <<= count;
            this.bitsAvailable -= count;
        }
    }

    int readBits(final int count) {
        int value = peekBits(count);
        if ((1 << count - 1 & value) == 0x0) {
            value += this.signOffsets[count];
        }
        skipBits(count);
        return value;
    }

    int decodeBlock(final int dcTable, final int acTable, final int dcPred) {
        int pred = dcPred;
        int[] table = chromaDcLookup;
        System.arraycopy(zeroBlock, 0, zigzagCoeffs, 0, 64);
        if (dcTable == 0) {
            table = lumaDcLookup;
        }
        final int hcEntry = table[this.bitBuffer >>> 16];
        final int dcSize = hcEntry & 0xFFFF;
        skipBits(hcEntry >> 16 & 0xFFFF);
        if (dcSize == 0) {
            this.zigzagCoeffs[0] = pred;
        } else {
            this.zigzagCoeffs[0] = pred + readBits(dcSize);
            pred = this.zigzagCoeffs[0];
        }
        int index = 1;
        int[] acLookup = lumaAcLookup;
        if (acTable == 1) {
            acLookup = chromaAcLookup;
        }
        while (true) {
            final int acEntry = acLookup[this.bitBuffer >>> 16];
            final int symbol = acEntry & 0xFFFF;
            final int hcLen = acEntry >> 16 & 0xFFFF;
            if (this.bitsAvailable - hcLen <= 0) {
                final int nextWord = readWord();
                this.bitBuffer = (this.bitBuffer << hcLen | (this.bitReserve | nextWord >>> this.bitsAvailable) >>> 32 - hcLen);
                this.bitReserve = nextWord << hcLen - this.bitsAvailable;
                this.bitsAvailable = 32 + this.bitsAvailable - hcLen;
            } else {
                this.bitBuffer = (this.bitBuffer << hcLen | this.bitReserve >>> 32 - hcLen);
                this.bitReserve <<= hcLen;
                this.bitsAvailable -= hcLen;
            }
            if (symbol == 0) {
                break;
            }
            if (symbol == 240) {
                index += 16;
            } else {
                final int size = symbol & 0xF;
                index += symbol >> 4;
                if ((index & 0xFFFFFFC0) != 0x0) {
                    break;
                }
                final int bitWidth = size;
                int coeff = this.bitBuffer >>> 32 - bitWidth;
                if ((1 << bitWidth - 1 & coeff) == 0x0) {
                    coeff += this.signOffsets[bitWidth];
                }
                if (this.bitsAvailable - bitWidth <= 0) {
                    final int nextWord = readWord();
                    this.bitBuffer = (this.bitBuffer << bitWidth | (this.bitReserve | nextWord >>> this.bitsAvailable) >>> 32 - bitWidth);
                    this.bitReserve = nextWord << bitWidth - this.bitsAvailable;
                    this.bitsAvailable = 32 + this.bitsAvailable - bitWidth;
                } else {
                    this.bitBuffer = (this.bitBuffer << bitWidth | this.bitReserve >>> 32 - bitWidth);
                    this.bitReserve <<= bitWidth;
                    this.bitsAvailable -= bitWidth;
                }
                this.zigzagCoeffs[index++] = coeff;
                if ((index & 0xFFFFFFC0) != 0x0) {
                    break;
                }
            }
        }
        for (int k = 63; k >= 0; --k) {
            this.blockCoeffs[k] = this.zigzagCoeffs[ZIGZAG[k]];
        }
        return pred;
    }

    void dequantize(int[] quantTable, int quantFactor, int[] out) {
        for (int i = 0; i < 64; i++) {
            int val = (quantTable[i] * 16) / quantFactor;
            if (val <= 0) {
                val = 0;
            }
            if (val > 255) {
                val = 255;
            }
            out[ZIGZAG[i]] = val;
        }
    }

    void dequantizeLuma(float[] out) {
        int i;
        int j;
        int k;
        // AAN IDCT scale factors
        float[] afloat = {1.0F, 1.3870399F, 1.306563F, 1.1758755F, 1.0F, 0.78569496F, 0.5411961F, 0.27589938F};
        int[] data = new int[64];
        int[] quantIntraTable = LUMA_QUANT_0;
        switch (this.intraQuantSel) {
            case 0:
                quantIntraTable = LUMA_QUANT_0;
                break;
            case 1:
                quantIntraTable = LUMA_QUANT_1;
                break;
            case 2:
                quantIntraTable = LUMA_QUANT_2;
                break;
            case 3:
                quantIntraTable = LUMA_QUANT_3;
                break;
            case 4:
                quantIntraTable = LUMA_QUANT_4;
                break;
            case 5:
                quantIntraTable = LUMA_QUANT_5;
                break;
            case 6:
                quantIntraTable = LUMA_QUANT_6;
                break;
            case 7:
                quantIntraTable = LUMA_QUANT_7;
                break;
            case '\b':
                quantIntraTable = LUMA_QUANT_8;
                break;
            case '\t':
                quantIntraTable = LUMA_QUANT_9;
                break;
            case '\n':
                quantIntraTable = LUMA_QUANT_10;
                break;
            case 11:
                quantIntraTable = LUMA_QUANT_11;
                break;
            default:
                break;
        }
        this.dequantize(quantIntraTable, this.quantScale0, data);
        for (i = 0; i <= 63; ++i) {
            out[i] = data[ZIGZAG[i]];
        }
        k = 0;
        for (i = 0; i <= 7; ++i) {
            for (j = 0; j <= 7; ++j) {
                out[k] *= afloat[i] * afloat[j];
                ++k;
            }
        }
    }

    void dequantizeCb(float[] out) {
        int i;
        int j;
        int k;
        float[] afloat = {1.0F, 1.3870399F, 1.306563F, 1.1758755F, 1.0F, 0.78569496F, 0.5411961F, 0.27589938F};
        int[] data = new int[64];
        int[] quantTable = LUMA_QUANT_0;
        if (this.intraMode == 1) {
            switch (this.intraQuantSel) {
                case 0:
                    quantTable = LUMA_QUANT_0;
                    break;
                case 1:
                    quantTable = LUMA_QUANT_1;
                    break;
                case 2:
                    quantTable = LUMA_QUANT_2;
                    break;
                case 3:
                    quantTable = LUMA_QUANT_3;
                    break;
                case 4:
                    quantTable = LUMA_QUANT_4;
                    break;
                case 5:
                    quantTable = LUMA_QUANT_5;
                    break;
                case 6:
                    quantTable = LUMA_QUANT_6;
                    break;
                case 7:
                    quantTable = LUMA_QUANT_7;
                    break;
                case '\b':
                    quantTable = LUMA_QUANT_8;
                    break;
                case '\t':
                    quantTable = LUMA_QUANT_9;
                    break;
                case '\n':
                    quantTable = LUMA_QUANT_10;
                    break;
                case 11:
                    quantTable = LUMA_QUANT_11;
                    break;
                default:
                    break;
            }
        } else {
            switch (this.interQuantSel) {
                case 0:
                    quantTable = CHROMA_QUANT_0;
                    break;
                case 1:
                    quantTable = CHROMA_QUANT_1;
                    break;
                case 2:
                    quantTable = CHROMA_QUANT_2;
                    break;
                case 3:
                    quantTable = CHROMA_QUANT_3;
                    break;
                case 4:
                    quantTable = CHROMA_QUANT_4;
                    break;
                case 5:
                    quantTable = CHROMA_QUANT_5;
                    break;
                case 6:
                    quantTable = CHROMA_QUANT_6;
                    break;
                case 7:
                    quantTable = CHROMA_QUANT_7;
                    break;
                case '\b':
                    quantTable = CHROMA_QUANT_8;
                    break;
                case '\t':
                    quantTable = CHROMA_QUANT_9;
                    break;
                case '\n':
                    quantTable = CHROMA_QUANT_10;
                    break;
                case 11:
                    quantTable = CHROMA_QUANT_11;
                    break;
                default:
                    break;
            }
        }
        this.dequantize(quantTable, this.quantScale1, data);
        for (i = 0; i <= 63; ++i) {
            out[i] = data[ZIGZAG[i]];
        }
        k = 0;
        for (i = 0; i <= 7; ++i) {
            for (j = 0; j <= 7; ++j) {
                out[k] *= afloat[i] * afloat[j];
                ++k;
            }
        }
    }

    void dequantizeCr(float[] out) {
        int i;
        int j;
        int k;
        float[] afloat = {1.0F, 1.3870399F, 1.306563F, 1.1758755F, 1.0F, 0.78569496F, 0.5411961F, 0.27589938F};
        int[] data = new int[64];
        int[] quantTable = LUMA_QUANT_0;
        switch (this.componentQuality) {
            case 0:
                quantTable = LUMA_QUANT_0;
                break;
            case 1:
                quantTable = LUMA_QUANT_1;
                break;
            case 2:
                quantTable = LUMA_QUANT_2;
                break;
            case 3:
                quantTable = LUMA_QUANT_3;
                break;
            case 4:
                quantTable = LUMA_QUANT_4;
                break;
            case 5:
                quantTable = LUMA_QUANT_5;
                break;
            case 6:
                quantTable = LUMA_QUANT_6;
                break;
            case 7:
                quantTable = LUMA_QUANT_7;
                break;
            case 8:
                quantTable = LUMA_QUANT_8;
                break;
            case 9:
                quantTable = LUMA_QUANT_9;
                break;
            case 10:
                quantTable = LUMA_QUANT_10;
                break;
            case 11:
                quantTable = LUMA_QUANT_11;
                break;
            default:
                break;
        }
        this.dequantize(quantTable, this.quantScale2, data);
        for (i = 0; i <= 63; ++i) {
            out[i] = data[ZIGZAG[i]];
        }
        k = 0;
        for (i = 0; i <= 7; ++i) {
            for (j = 0; j <= 7; ++j) {
                out[k] *= afloat[i] * afloat[j];
                ++k;
            }
        }
    }

    void dequantizeLumaAlt(float[] out) {
        int i;
        int j;
        int k;
        float[] afloat = {1.0F, 1.3870399F, 1.306563F, 1.1758755F, 1.0F, 0.78569496F, 0.5411961F, 0.27589938F};
        int[] data = new int[64];
        int[] quantTable = LUMA_QUANT_0;
        if (this.intraMode == 1) {
            switch (this.componentQuality) {
                case 0:
                    quantTable = LUMA_QUANT_0;
                    break;
                case 1:
                    quantTable = LUMA_QUANT_1;
                    break;
                case 2:
                    quantTable = LUMA_QUANT_2;
                    break;
                case 3:
                    quantTable = LUMA_QUANT_3;
                    break;
                case 4:
                    quantTable = LUMA_QUANT_4;
                    break;
                case 5:
                    quantTable = LUMA_QUANT_5;
                    break;
                case 6:
                    quantTable = LUMA_QUANT_6;
                    break;
                case 7:
                    quantTable = LUMA_QUANT_7;
                    break;
                case 8:
                    quantTable = LUMA_QUANT_8;
                    break;
                case 9:
                    quantTable = LUMA_QUANT_9;
                    break;
                case 10:
                    quantTable = LUMA_QUANT_10;
                    break;
                case 11:
                    quantTable = LUMA_QUANT_11;
                    break;
                default:
                    break;
            }
        } else {
            switch (this.componentQuality) {
                case 0:
                    quantTable = CHROMA_QUANT_0;
                    break;
                case 1:
                    quantTable = CHROMA_QUANT_1;
                    break;
                case 2:
                    quantTable = CHROMA_QUANT_2;
                    break;
                case 3:
                    quantTable = CHROMA_QUANT_3;
                    break;
                case 4:
                    quantTable = CHROMA_QUANT_4;
                    break;
                case 5:
                    quantTable = CHROMA_QUANT_5;
                    break;
                case 6:
                    quantTable = CHROMA_QUANT_6;
                    break;
                case 7:
                    quantTable = CHROMA_QUANT_7;
                    break;
                case 8:
                    quantTable = CHROMA_QUANT_8;
                    break;
                case 9:
                    quantTable = CHROMA_QUANT_9;
                    break;
                case 10:
                    quantTable = CHROMA_QUANT_10;
                    break;
                case 11:
                    quantTable = CHROMA_QUANT_11;
                    break;
                default:
                    break;
            }
        }
        this.dequantize(quantTable, this.quantScale3, data);
        for (i = 0; i <= 63; ++i) {
            out[i] = data[ZIGZAG[i]];
        }
        k = 0;
        for (i = 0; i <= 7; ++i) {
            for (j = 0; j <= 7; ++j) {
                out[k] *= afloat[i] * afloat[j];
                ++k;
            }
        }
    }

    int dequantizeAll() {
        this.dequantizeLuma(this.quantMatrices[0]);
        this.dequantizeCb(this.quantMatrices[1]);
        this.dequantizeCr(this.quantMatrices[2]);
        this.dequantizeLumaAlt(this.quantMatrices[3]);
        return 1;
    }

    void inverseDct(final int[] coeffs, final int base, final int table) {
        int inOffset = 0;
        int outOffset = 0;
        int qIdx = 0;
        // Columns first, into the workspace
        for (int i = 8; i > 0; --i) {
            if ((coeffs[inOffset + 8] | coeffs[inOffset + 16] | coeffs[inOffset + 24] | coeffs[inOffset + 32]
                    | coeffs[inOffset + 40] | coeffs[inOffset + 48] | coeffs[inOffset + 56]) == 0) {
                final int dc = (int) (coeffs[inOffset + 0] * this.quantMatrices[table][qIdx + 0]);
                this.idctBuffer[outOffset + 0] = dc;
                this.idctBuffer[outOffset + 8] = dc;
                this.idctBuffer[outOffset + 16] = dc;
                this.idctBuffer[outOffset + 24] = dc;
                this.idctBuffer[outOffset + 32] = dc;
                this.idctBuffer[outOffset + 40] = dc;
                this.idctBuffer[outOffset + 48] = dc;
                this.idctBuffer[outOffset + 56] = dc;
                ++inOffset;
                ++qIdx;
                ++outOffset;
            } else {
                final int tmp0 = (int) (coeffs[inOffset + 0] * this.quantMatrices[table][qIdx + 0]);
                final int tmp1 = (int) (coeffs[inOffset + 16] * this.quantMatrices[table][qIdx + 16]);
                final int tmp2 = (int) (coeffs[inOffset + 32] * this.quantMatrices[table][qIdx + 32]);
                final int tmp3 = (int) (coeffs[inOffset + 48] * this.quantMatrices[table][qIdx + 48]);
                final int tmp10 = tmp0 + tmp2;
                final int tmp11 = tmp0 - tmp2;
                final int tmp13 = tmp1 + tmp3;
                final int tmp12 = ((tmp1 - tmp3) * 362 >> 8) - tmp13;
                final int even0 = tmp10 + tmp13;
                final int even3 = tmp10 - tmp13;
                final int even1 = tmp11 + tmp12;
                final int even2 = tmp11 - tmp12;
                final int tmp4 = (int) (coeffs[inOffset + 8] * this.quantMatrices[table][qIdx + 8]);
                final int tmp5 = (int) (coeffs[inOffset + 24] * this.quantMatrices[table][qIdx + 24]);
                final int tmp6 = (int) (coeffs[inOffset + 40] * this.quantMatrices[table][qIdx + 40]);
                final int tmp7 = (int) (coeffs[inOffset + 56] * this.quantMatrices[table][qIdx + 56]);
                final int z13 = tmp6 + tmp5;
                final int z10 = tmp6 - tmp5;
                final int z11 = tmp4 + tmp7;
                final int z12 = tmp4 - tmp7;
                final int odd7 = z11 + z13;
                final int odd11 = (z11 - z13) * 362 >> 8;
                final int z5 = (z10 + z12) * 473 >> 8;
                final int odd10 = (z12 * 277 >> 8) - z5;
                final int odd6 = (z10 * -669 >> 8) + z5 - odd7;
                final int odd5 = odd11 - odd6;
                final int odd4 = odd10 + odd5;
                this.idctBuffer[outOffset + 0] = even0 + odd7;
                this.idctBuffer[outOffset + 56] = even0 - odd7;
                this.idctBuffer[outOffset + 8] = even1 + odd6;
                this.idctBuffer[outOffset + 48] = even1 - odd6;
                this.idctBuffer[outOffset + 16] = even2 + odd5;
                this.idctBuffer[outOffset + 40] = even2 - odd5;
                this.idctBuffer[outOffset + 32] = even3 + odd4;
                this.idctBuffer[outOffset + 24] = even3 - odd4;
                ++inOffset;
                ++qIdx;
                ++outOffset;
            }
        }
        // Then rows, clamped into the sample buffer
        int auIdx = 0;
        for (int j = 0; j < 8; ++j) {
            final int rowBase = j << 3;
            final int tmp10 = this.idctBuffer[auIdx + 0] + this.idctBuffer[auIdx + 4];
            final int tmp11 = this.idctBuffer[auIdx + 0] - this.idctBuffer[auIdx + 4];
            final int tmp13 = this.idctBuffer[auIdx + 2] + this.idctBuffer[auIdx + 6];
            final int tmp12 = ((this.idctBuffer[auIdx + 2] - this.idctBuffer[auIdx + 6]) * 362 >> 8) - tmp13;
            final int even0 = tmp10 + tmp13;
            final int even3 = tmp10 - tmp13;
            final int even1 = tmp11 + tmp12;
            final int even2 = tmp11 - tmp12;
            final int z13 = this.idctBuffer[auIdx + 5] + this.idctBuffer[auIdx + 3];
            final int z10 = this.idctBuffer[auIdx + 5] - this.idctBuffer[auIdx + 3];
            final int z11 = this.idctBuffer[auIdx + 1] + this.idctBuffer[auIdx + 7];
            final int z12 = this.idctBuffer[auIdx + 1] - this.idctBuffer[auIdx + 7];
            final int odd7 = z11 + z13;
            final int odd11 = (z11 - z13) * 362 >> 8;
            final int z5 = (z10 + z12) * 473 >> 8;
            final int odd10 = (z12 * 277 >> 8) - z5;
            final int odd6 = (z10 * -669 >> 8) + z5 - odd7;
            final int odd5 = odd11 - odd6;
            final int odd4 = odd10 + odd5;
            this.sampleBuffer[base + rowBase + 0] = this.clampTable[384 + (even0 + odd7 >> 3) & 0x3FF];
            this.sampleBuffer[base + rowBase + 7] = this.clampTable[384 + (even0 - odd7 >> 3) & 0x3FF];
            this.sampleBuffer[base + rowBase + 1] = this.clampTable[384 + (even1 + odd6 >> 3) & 0x3FF];
            this.sampleBuffer[base + rowBase + 6] = this.clampTable[384 + (even1 - odd6 >> 3) & 0x3FF];
            this.sampleBuffer[base + rowBase + 2] = this.clampTable[384 + (even2 + odd5 >> 3) & 0x3FF];
            this.sampleBuffer[base + rowBase + 5] = this.clampTable[384 + (even2 - odd5 >> 3) & 0x3FF];
            this.sampleBuffer[base + rowBase + 4] = this.clampTable[384 + (even3 + odd4 >> 3) & 0x3FF];
            this.sampleBuffer[base + rowBase + 3] = this.clampTable[384 + (even3 - odd4 >> 3) & 0x3FF];
            auIdx += 8;
        }
    }

    int readWord() {
        if (useRawBits) {
            return readWordBigEndian();
        }
        final int word = byteAt(this.dataPos + 0) | ((byteAt(this.dataPos + 1) << 8) & 0xFF00)
                | ((byteAt(this.dataPos + 2) << 16) & 0xFF0000) | (byteAt(this.dataPos + 3) << 24 & 0xFF000000);
        this.dataPos += 4;
        return word;
    }

    int readWordBigEndian() {
        final int word = byteAt(this.dataPos + 3) | ((byteAt(this.dataPos + 2) << 8) & 0xFF00)
                | ((byteAt(this.dataPos + 1) << 16) & 0xFF0000) | (byteAt(this.dataPos) << 24 & 0xFF000000);
        this.dataPos += 4;
        return word;
    }

    private int byteAt(final int pos) {
        if (pos < 0 || pos >= this.data.length) {
            return 0;
        }
        return this.data[pos] & 0xFF;
    }

    void consumeBits(final int count) {
        if (this.bitsAvailable - count <= 0) {
            final int nextWord = readWord();
            this.bitBuffer = (this.bitBuffer << count | (this.bitReserve | nextWord >>> this.bitsAvailable) >>> 32 - count);
            this.bitReserve = nextWord << count - this.bitsAvailable;
            this.bitsAvailable = 32 + this.bitsAvailable - count;
        } else {
            this.bitBuffer = (this.bitBuffer << count | this.bitReserve >>> 32 - count);
            this.bitReserve <<= count;
            this.bitsAvailable -= count;
        }
    }

    void advanceMacroblock() {
        if (this.samplingMode == '\u0001') {
            ++this.blockX;
            if (this.blockX >= this.srcWidth + 15 >> 4) {
                ++this.blockY;
                if (this.blockY >= this.srcHeight + 15 >> 4) {
                    this.blockY = 0;
                }
                this.blockX = 0;
            }
        } else {
            ++this.blockX;
            if (this.blockX >= this.srcWidth >> 3) {
                ++this.blockY;
                if (this.blockY >= this.srcWidth >> 3) {
                    this.blockY = 0;
                }
                this.blockX = 0;
            }
        }
        ++this.macroblockCounter;
    }

    void initBlockBuffers() {
        for (int i = 0; i <= 3; ++i) {
            this.quantMatrices[i] = new float[64];
        }
    }

    void initClampTable() {
        int i = 0;
        this.clampTable = new int[1408];
        while (i < 256) {
            this.clampTable[i] = 0;
            ++i;
        }
        int j = 0;
        while (j < 256) {
            this.clampTable[256 + j] = j;
            ++j;
        }
        int k = 256;
        while (k < 640) {
            this.clampTable[256 + k] = 255;
            ++k;
        }
        int l = 0;
        while (l < 384) {
            this.clampTable[896 + l] = 0;
            ++l;
        }
        int m = 0;
        while (m < 128) {
            this.clampTable[256 + m + 1024] = m;
            ++m;
        }
    }

    void putYuv420Block(final int tileX, final int tileY, final int[] samples, final WritableRaster writableRaster) {
        AppUtils.setRasterTarget(writableRaster);
        int lumaTop = 0;
        int lumaBottom = 8;
        int cbIndex = 256;
        int crIndex = cbIndex + 64;
        int cb = 0;
        int cr = 0;
        for (int loop = 0; loop < 4; ++loop) {
            int topOut = 0;
            int bottomOut = 8;
            int pairBase;
            if (loop <= 1) {
                pairBase = loop * 4;
            } else {
                pairBase = 32 + (loop - 2) * 4;
            }
            for (int row = 0; row < 8; row += 2) {
                for (int col = 0; col < 8; col += 2) {
                    cb = samples[cbIndex + pairBase] - 128;
                    cr = samples[crIndex + pairBase] - 128;
                    ++pairBase;
                    final int crRedOffset = 409 * cr + 128;
                    final int cbGreenCrGreenOffset = -100 * cb - 208 * cr + 128;
                    final int cbBlueOffset = 516 * cb + 128;
                    int lumaValue = samples[lumaTop] - 16;
                    int red = 298 * lumaValue + crRedOffset;
                    int green = 298 * lumaValue + cbGreenCrGreenOffset;
                    int blue = 298 * lumaValue + cbBlueOffset >> 8;
                    if (red < 0) {
                        red = 0;
                    } else if (red > 65280) {
                        red = 65280;
                    } else {
                        red &= 65280;
                    }
                    if (green < 0) {
                        green = 0;
                    } else if (green > 65280) {
                        green = 65280;
                    } else {
                        green &= 65280;
                    }
                    if (blue < 0) {
                        blue = 0;
                    } else if (blue >= 256) {
                        blue = 255;
                    }
                    this.rgbBuffer[topOut] = (red << 8 | green | blue);
                    ++lumaTop;
                    ++topOut;
                    lumaValue = samples[lumaTop] - 16;
                    red = 298 * lumaValue + crRedOffset;
                    green = 298 * lumaValue + cbGreenCrGreenOffset;
                    blue = 298 * lumaValue + cbBlueOffset >> 8;
                    if (red < 0) {
                        red = 0;
                    } else if (red > 65280) {
                        red = 65280;
                    } else {
                        red &= 65280;
                    }
                    if (green < 0) {
                        green = 0;
                    } else if (green > 65280) {
                        green = 65280;
                    } else {
                        green &= 65280;
                    }
                    if (blue < 0) {
                        blue = 0;
                    } else if (blue >= 256) {
                        blue = 255;
                    }
                    this.rgbBuffer[topOut] = (red << 8 | green | blue);
                    ++lumaTop;
                    ++topOut;
                    lumaValue = samples[lumaBottom] - 16;
                    red = 298 * lumaValue + crRedOffset;
                    green = 298 * lumaValue + cbGreenCrGreenOffset;
                    blue = 298 * lumaValue + cbBlueOffset >> 8;
                    if (red < 0) {
                        red = 0;
                    } else if (red > 65280) {
                        red = 65280;
                    } else {
                        red &= 65280;
                    }
                    if (green < 0) {
                        green = 0;
                    } else if (green > 65280) {
                        green = 65280;
                    } else {
                        green &= 65280;
                    }
                    if (blue < 0) {
                        blue = 0;
                    } else if (blue >= 256) {
                        blue = 255;
                    }
                    this.rgbBuffer[bottomOut] = (red << 8 | green | blue);
                    ++lumaBottom;
                    ++bottomOut;
                    lumaValue = samples[lumaBottom] - 16;
                    red = 298 * lumaValue + crRedOffset;
                    green = 298 * lumaValue + cbGreenCrGreenOffset;
                    blue = 298 * lumaValue + cbBlueOffset >> 8;
                    if (red < 0) {
                        red = 0;
                    } else if (red > 65280) {
                        red = 65280;
                    } else {
                        red &= 65280;
                    }
                    if (green < 0) {
                        green = 0;
                    } else if (green > 65280) {
                        green = 65280;
                    } else {
                        green &= 65280;
                    }
                    if (blue < 0) {
                        blue = 0;
                    } else if (blue >= 256) {
                        blue = 255;
                    }
                    this.rgbBuffer[bottomOut] = (red << 8 | green | blue);
                    ++lumaBottom;
                    ++bottomOut;
                }
                pairBase += 4;
                topOut += 8;
                bottomOut += 8;
                lumaTop += 8;
                lumaBottom += 8;
                cb += 8;
                cr += 8;
            }
            final int outX = (tileX << 4) + (loop & 0x1) * 8;
            int outY = tileY << 4;
            if (loop > 1) {
                outY += 8;
            }
            AppUtils.drawRowsUpward(outX, outY, 8, 8, this.rgbBuffer);
        }
    }

    void putLumaBlock(final int tileX, final int tileY, final int[] samples, final WritableRaster writableRaster) {
        AppUtils.setRasterTarget(writableRaster);
        final int[] chunkOffsets = {0, 64, 128, 192};
        int emitCount = 0;
        for (int row = 0; row < 16; ++row) {
            final int chunkIndex = (row >> 3) << 1;
            final int shift8 = (row >> 1) << 3;
            for (int col = 0; col < 16; ++col) {
                int value = lumaRgbTable[samples[chunkOffsets[chunkIndex + (col >> 3)]++]] + 128 >> 8;
                if (value < 0) {
                    value = 0;
                } else if (value >= 256) {
                    value = 255;
                }
                this.rgbBuffer[emitCount++] = (value << 16 | value << 8 | value);
            }
        }
        AppUtils.drawRowsUpward(tileX << 4, tileY << 4, 16, 16, this.rgbBuffer);
    }

    int decodeMacroblock(final int tileX, final int tileY, final WritableRaster writableRaster, final int quantIndex) {
        if (this.blockMode == 0) {
            int subOffset = 0;
            this.componentIndex = 0;
            this.yDcPred = this.decodeBlock(this.yDcTable, this.yAcTable, this.yDcPred);
            this.inverseDct(this.blockCoeffs, subOffset, quantIndex);
            if (this.samplingMode == '\u0001') {
                subOffset += 64;
                this.componentIndex = 1;
                this.yDcPred = this.decodeBlock(this.yDcTable, this.yAcTable, this.yDcPred);
                this.inverseDct(this.blockCoeffs, subOffset, quantIndex);
                subOffset += 64;
                this.componentIndex = 2;
                this.yDcPred = this.decodeBlock(this.yDcTable, this.yAcTable, this.yDcPred);
                this.inverseDct(this.blockCoeffs, subOffset, quantIndex);
                subOffset += 64;
                this.componentIndex = 3;
                this.yDcPred = this.decodeBlock(this.yDcTable, this.yAcTable, this.yDcPred);
                this.inverseDct(this.blockCoeffs, subOffset, quantIndex);
                subOffset += 64;
                this.componentIndex = 4;
                this.cbDcPred = this.decodeBlock(this.cbDcTable, this.cbAcTable, this.cbDcPred);
                this.inverseDct(this.blockCoeffs, subOffset, quantIndex + 1);
                subOffset += 64;
                this.componentIndex = 5;
                this.crDcPred = this.decodeBlock(this.crDcTable, this.crAcTable, this.crDcPred);
                this.inverseDct(this.blockCoeffs, subOffset, quantIndex + 1);
            } else {
                subOffset += 64;
                this.componentIndex = 1;
                this.cbDcPred = this.decodeBlock(this.cbDcTable, this.cbAcTable, this.cbDcPred);
                this.inverseDct(this.blockCoeffs, subOffset, quantIndex + 1);
                subOffset += 64;
                this.componentIndex = 2;
                this.crDcPred = this.decodeBlock(this.crDcTable, this.crAcTable, this.crDcPred);
                this.inverseDct(this.blockCoeffs, subOffset, quantIndex + 1);
            }
        } else {
            int subOffset = 0;
            this.componentIndex = 0;
            this.yDcPred = this.decodeBlock(this.yDcTable, this.yAcTable, this.yDcPred);
            this.inverseDct(this.blockCoeffs, subOffset, quantIndex);
            if (this.samplingMode == '\u0001') {
                subOffset += 64;
                this.componentIndex = 1;
                this.yDcPred = this.decodeBlock(this.yDcTable, this.yAcTable, this.yDcPred);
                this.inverseDct(this.blockCoeffs, subOffset, quantIndex);
                subOffset += 64;
                this.componentIndex = 2;
                this.yDcPred = this.decodeBlock(this.yDcTable, this.yAcTable, this.yDcPred);
                this.inverseDct(this.blockCoeffs, subOffset, quantIndex);
                subOffset += 64;
                this.componentIndex = 3;
                this.yDcPred = this.decodeBlock(this.yDcTable, this.yAcTable, this.yDcPred);
                this.inverseDct(this.blockCoeffs, subOffset, quantIndex);
                subOffset += 64;
                this.componentIndex = 4;
                this.cbDcPred = this.decodeBlock(this.cbDcTable, this.cbAcTable, this.cbDcPred);
                this.inverseDct(this.blockCoeffs, subOffset, quantIndex + 1);
                subOffset += 64;
                this.componentIndex = 5;
                this.crDcPred = this.decodeBlock(this.crDcTable, this.crAcTable, this.crDcPred);
                this.inverseDct(this.blockCoeffs, subOffset, quantIndex + 1);
            } else {
                subOffset += 64;
                this.componentIndex = 1;
                this.cbDcPred = this.decodeBlock(this.cbDcTable, this.cbAcTable, this.cbDcPred);
                subOffset += 64;
                this.componentIndex = 2;
                this.crDcPred = this.decodeBlock(this.crDcTable, this.crAcTable, this.crDcPred);
            }
        }
        this.putYuv420Block(tileX, tileY, this.sampleBuffer, writableRaster);
        return 1;
    }

    void setStreaming(final boolean interlaced) {
        this.interlaced = interlaced;
    }

    void initPalette(final ChannelStateA channelStateA) {
        for (int i = 0; i < 4; ++i) {
            channelStateA.bytes[i] = (byte) i;
        }
        channelStateA.values[0] = 32896;
        channelStateA.values[1] = 16744576;
        channelStateA.values[2] = 8421504;
        channelStateA.values[3] = 12615808;
    }

    int decodePaletteBlock(final int tileX, final int tileY, final WritableRaster writableRaster, final int unused, final ChannelStateA channelStateA) {
        if (channelStateA.flag == 0) {
            for (int i = 0; i < 64; ++i) {
                this.sampleBuffer[i + 0] = (char) ((channelStateA.values[channelStateA.bytes[0]] & 0xFF0000) >> 16);
                this.sampleBuffer[i + 64] = (char) ((channelStateA.values[channelStateA.bytes[0]] & 0xFF00) >> 8);
                this.sampleBuffer[i + 128] = (char) (channelStateA.values[channelStateA.bytes[0]] & 0xFF);
            }
        } else {
            for (int j = 0; j < 64; ++j) {
                final int index = this.peekBits(channelStateA.flag);
                this.sampleBuffer[j + 0] = (char) ((channelStateA.values[channelStateA.bytes[index]] & 0xFF0000) >> 16);
                this.sampleBuffer[j + 64] = (char) ((channelStateA.values[channelStateA.bytes[index]] & 0xFF00) >> 8);
                this.sampleBuffer[j + 128] = (char) (channelStateA.values[channelStateA.bytes[index]] & 0xFF);
                this.skipBits(channelStateA.flag);
            }
        }
        this.putYuv420Block(tileX, tileY, this.sampleBuffer, writableRaster);
        return 1;
    }

    public void setQuality(final int quality, final int n2) {
        this.quantScale0 = 0;
        this.quantScale1 = 0;
        this.quantScale2 = 0;
        this.quantScale3 = 0;
        this.intraMode = 0;
        if (this.quantScale2 == 0) {
            this.quantScale2 = 16;
            this.quantScale3 = 16;
        }
        if (this.quantScale0 == 0) {
            this.quantScale1 = (this.quantScale0 = 16);
        }
        this.applyQuality(quality, n2);
    }

    private void applyQuality(int quality, int n2) {
        if (quality >= 95) {
            quality = 95;
        }
        if (n2 == 0) {
            quality = (quality - 25) / 10;
        }
        if (quality < 0) {
            quality = 0;
        } else if (quality > 11) {
            quality = 11;
        }
        this.qualityLevel = quality;
        this.componentQuality = quality;
        final char tableIndex = (char) quality;
        this.interQuantSel = tableIndex;
        this.intraQuantSel = tableIndex;
        this.dequantizeAll();
    }

    public void setMode(final int frameMode) {
        if (this.frameMode == frameMode) {
            return;
        }
        this.frameMode = frameMode;
    }

    int parseFrameHeader(final byte[] headerData, final int n) {
        this.yDcTable = 0;
        this.cbDcTable = 1;
        this.crDcTable = 1;
        this.yAcTable = 0;
        this.cbAcTable = 1;
        this.crAcTable = 1;
        this.setQuality(headerData[0] >> 4 & 0xF, 1);
        if (n == 2) {
            short qFactor = (short) ((((headerData[0] & 0xFF) & 0xF) << 8) | (short) (headerData[1] & 0xFF));
            // 12-bit values: bit 11 marks a negative value
            if ((qFactor & 0x800) != 0x0) {
                qFactor = (short) ~(qFactor & 0x7FF);
            }
            for (int i = 0; i < 768; ++i) {
                this.sampleBuffer[i] = 0;
            }
            int offset = 0;
            this.sampleBuffer[offset] = qFactor;
            offset += 64;
            this.sampleBuffer[offset] = qFactor;
            offset += 64;
            this.sampleBuffer[offset] = qFactor;
            offset += 64;
            this.sampleBuffer[offset] = qFactor;
            offset += 64;
            this.sampleBuffer[offset] = 0;
            offset += 64;
            this.sampleBuffer[offset] = 0;
            return this.chromaFormat = 0;
        }
        final char c = (char) (headerData[5] & 0xFF);
        final int lumaOnlyFlag = this.bitsAvailable & 0x2;
        int skipCount = this.bitsAvailable & 0x1;
        if (skipCount != 0) {
            int count = 1;
            for (int mask = 128; count < 8 && (c & mask) != 0x0; mask >>= 1, count++) {
            }
            skipCount = count;
        }
        this.bitsAvailable = skipCount;
        final short quantFactor1 = (short) (headerData[0] & 0xFF);
        final short quantFactor2 = (short) (headerData[1] & 0xFF);
        final short quantFactor3 = (short) (headerData[2] & 0xFF);
        final short quantFactor4 = (short) (headerData[3] & 0xFF);
        final short quantFactor5 = (short) (headerData[4] & 0xFF);
        this.yDcPred = ((quantFactor1 & 0xF) << 8 | quantFactor2);
        if ((this.yDcPred & 0x800) != 0x0) {
            this.yDcPred = ~(this.yDcPred & 0x7FF);
        }
        this.cbDcPred = (quantFactor3 << 4 & 0xFF0 | (quantFactor4 >> 4 & 0xF));
        if ((this.cbDcPred & 0x800) != 0x0) {
            this.cbDcPred = ~(this.cbDcPred & 0x7FF);
        }
        this.crDcPred = ((quantFactor4 & 0xF) << 8 | quantFactor5);
        if ((this.crDcPred & 0x800) != 0x0) {
            this.crDcPred = ~(this.crDcPred & 0x7FF);
        }
        if (lumaOnlyFlag != 0) {
            this.chromaFormat = 0;
        } else {
            this.chromaFormat = 2;
        }
        if (n == 5 || n == 6) {
            for (int l = 0; l < 768; ++l) {
                this.sampleBuffer[l] = 0;
            }
            int offset2 = 0;
            this.sampleBuffer[offset2] = this.yDcPred;
            offset2 += 64;
            this.sampleBuffer[offset2] = this.yDcPred;
            offset2 += 64;
            this.sampleBuffer[offset2] = this.yDcPred;
            offset2 += 64;
            this.sampleBuffer[offset2] = this.yDcPred;
            offset2 += 64;
            this.sampleBuffer[offset2] = this.cbDcPred;
            offset2 += 64;
            this.sampleBuffer[offset2] = this.crDcPred;
            return 1;
        }
        this.data = headerData;
        final int tempBits = this.bitsAvailable;
        this.dataPos = 5;
        this.bitsAvailable = 32;
        this.bitBuffer = readWord();
        this.bitReserve = readWord();
        if (tempBits != 0) {
            this.consumeBits(tempBits);
        }
        return 2;
    }

    public int decodeBlock(final int n, final int tileX, final int tileY, final byte[] array, final int n4, final WritableRaster writableRaster) {
        int blockCount = 1;
        int quantIndex = 0;
        int headerResult = 0;
        FrameDecoder.useRawBits = true;
        if (this.frameMode == 2) {
            this.bitsAvailable = n;
            headerResult = this.parseFrameHeader(array, n4);
        }
        int subOffset = 0;
        this.componentIndex = 0;
        int i;
        for (i = 0; i < 4; ++i) {
            if (headerResult == 2) {
                this.yDcPred = this.decodeBlock(this.yDcTable, this.yAcTable, this.yDcPred);
            } else {
                System.arraycopy(this.sampleBuffer, subOffset, this.blockCoeffs, 0, 64);
            }
            this.inverseDct(this.blockCoeffs, subOffset, quantIndex);
            subOffset += 64;
            ++this.componentIndex;
        }
        if (this.chromaFormat == 0) {
            this.putLumaBlock(tileX, tileY, this.sampleBuffer, writableRaster);
            return 1;
        }
        if (this.frameMode == 5) {
            blockCount = 4;
        }
        for (i = 0; i < blockCount; ++i) {
            if (headerResult == 2) {
                this.cbDcPred = this.decodeBlock(this.cbDcTable, this.cbAcTable, this.cbDcPred);
            } else {
                System.arraycopy(this.sampleBuffer, subOffset, this.blockCoeffs, 0, 64);
            }
            this.inverseDct(this.blockCoeffs, subOffset, quantIndex + 1);
            subOffset += 64;
            ++this.componentIndex;
        }
        if (this.frameMode == 3) {
            this.crDcPred = this.cbDcPred;
        }
        for (i = 0; i < blockCount; ++i) {
            if (headerResult == 2) {
                this.crDcPred = this.decodeBlock(this.crDcTable, this.crAcTable, this.crDcPred);
            } else {
                System.arraycopy(this.sampleBuffer, subOffset, this.blockCoeffs, 0, 64);
            }
            this.inverseDct(this.blockCoeffs, subOffset, quantIndex + 1);
            subOffset += 64;
            ++this.componentIndex;
        }
        if (this.chromaFormat == 0) {
            this.putLumaBlock(tileX, tileY, this.sampleBuffer, writableRaster);
        } else {
            this.putYuv420Block(tileX, tileY, this.sampleBuffer, writableRaster);
        }
        return 1;
    }

    public int decodeFrame(final byte[] src, final int pos, final int length, final boolean decodeAll, final int width, final int height, final WritableRaster writableRaster) {
        this.data = src;
        FrameDecoder.useRawBits = false;
        final boolean useSampleFrame = false;
        if (useSampleFrame) {
            this.data = new SampleFileLoader(0).data;
            final String msg = "decode " + this.toggleCount;
            if (this.toggleCount == 0) {
                this.toggleCount = 1;
            } else {
                this.toggleCount = 0;
            }
        }
        this.width = width;
        this.alignedWidth = width;
        this.srcWidth = width;
        this.height = height;
        this.alignedHeight = height;
        this.srcHeight = height;
        this.dataPos = 4;
        this.mbCols = (width + 15) / 16;
        this.mbRows = (height + 15) / 16;
        int blockLimit = this.width * this.height / 64;
        if (blockLimit < 4096) {
            blockLimit = 4096;
        }
        this.initPalette(this.paletteState);
        if (this.samplingMode == '\u0001') {
            if (this.width % 16 != 0) {
                this.width = this.width + 16 - this.width % 16;
            }
            if (this.height % 16 != 0) {
                this.height = this.height + 16 - this.height % 16;
            }
        } else {
            if (this.width % 8 != 0) {
                this.width = this.width + 8 - this.width % 8;
            }
            if (this.height % 8 != 0) {
                this.height = this.height + 8 - this.height % 8;
            }
        }
        if (this.samplingMode == '\u0001') {
            if (this.alignedWidth % 16 != 0) {
                this.alignedWidth = this.alignedWidth + 16 - this.alignedWidth % 16;
            }
            if (this.alignedHeight % 16 != 0) {
                this.alignedHeight = this.alignedHeight + 16 - this.alignedHeight % 16;
            }
        } else {
            if (this.alignedWidth % 8 != 0) {
                this.alignedWidth = this.alignedWidth + 8 - this.alignedWidth % 8;
            }
            if (this.alignedHeight % 8 != 0) {
                this.alignedHeight = this.alignedHeight + 8 - this.alignedHeight % 8;
            }
        }
        if (this.dctVariant == '\u0001') {}
        if (this.lastSamplingMode != this.samplingMode) {
            this.lastSamplingMode = this.samplingMode;
            return 1;
        }
        this.ySampleState.count = 16;
        this.maxBlocks = blockLimit;
        this.quantScale0 = this.ySampleState.count;
        this.quantScale1 = this.ySampleState.count;
        this.quantScale2 = 16;
        this.quantScale3 = 16;
        this.componentQuality = 0;
        this.intraMode = 0;
        this.frameFlag = 0;
        this.bitBuffer = this.readWord();
        this.bitReserve = this.readWord();
        final char c = (char) ((this.bitReserve & 0xF0000) >> 16);
        this.interQuantSel = c;
        this.intraQuantSel = c;
        this.componentQuality = c;
        if (!useSampleFrame) {
            this.bitBuffer = this.readWord();
            this.bitReserve = this.readWord();
        }
        this.dequantizeAll();
        this.blockY = 0;
        this.blockX = 0;
        this.bitsAvailable = 32;
        this.crDcPred = 0;
        this.cbDcPred = 0;
        this.yDcPred = 0;
        this.decodedBlocks = 0;
        return this.dataPos + this.decodeBuffered(length, decodeAll, writableRaster);
    }

    public int decodeBuffered(final int length, final boolean decodeAll, final WritableRaster writableRaster) {
        final int startPos = this.dataPos;
        while (decodeAll || length - (this.dataPos - startPos) >= 512) {
            // The top four bits of the bit buffer select the block type
            if ((this.bitBuffer >> 28 & 0xF) == 0) {
                this.consumeBits(4);
                this.decodeMacroblock(this.blockX, this.blockY, writableRaster, 0);
                this.advanceMacroblock();
            } else {
                if ((this.bitBuffer >> 28 & 0xF) == 9) {
                    return 1;
                }
                if ((this.bitBuffer >> 28 & 0xF) == 8) {
                    // Explicit block position follows the type bits
                    this.blockX = (this.bitBuffer & 0xFF00000) >> 20;
                    this.blockY = (this.bitBuffer & 0xFF000) >> 12;
                    if (this.blockX > this.mbCols || this.blockY > this.mbRows) {
                        return 0;
                    }
                    this.consumeBits(20);
                    this.decodeMacroblock(this.blockX, this.blockY, writableRaster, 0);
                    this.advanceMacroblock();
                } else if ((this.bitBuffer >> 28 & 0xF) == 5) {
                    this.consumeBits(4);
                    this.paletteState.flag = 0;
                    for (int entry = 0; entry < 1; ++entry) {
                        this.paletteState.bytes[entry] = (byte) (this.bitBuffer >> 29 & 0x3);
                        if ((this.bitBuffer >> 31 & 0x1L) == 0x0) {
                            this.consumeBits(3);
                        } else {
                            this.paletteState.values[this.paletteState.bytes[entry]] = (this.bitBuffer >> 5 & 0xFFFFFF);
                            this.consumeBits(27);
                        }
                    }
                    this.decodePaletteBlock(this.blockX, this.blockY, writableRaster, 0, this.paletteState);
                    this.advanceMacroblock();
                } else if ((this.bitBuffer >> 28 & 0xF) == 13) {
                    this.blockX = (this.bitBuffer & 0xFF00000) >> 20;
                    this.blockY = (this.bitBuffer & 0xFF000) >> 12;
                    if (this.blockX > this.mbCols || this.blockY > this.mbRows) {
                        return 0;
                    }
                    this.consumeBits(20);
                    this.paletteState.flag = 0;
                    for (int entry = 0; entry < 1; ++entry) {
                        this.paletteState.bytes[entry] = (byte) (this.bitBuffer >> 29 & 0x3);
                        if ((this.bitBuffer >> 31 & 0x1L) == 0x0) {
                            this.consumeBits(3);
                        } else {
                            this.paletteState.values[this.paletteState.bytes[entry]] = (this.bitBuffer >> 5 & 0xFFFFFF);
                            this.consumeBits(27);
                        }
                    }
                    this.decodePaletteBlock(this.blockX, this.blockY, writableRaster, 0, this.paletteState);
                    this.advanceMacroblock();
                } else if ((this.bitBuffer >> 28 & 0xF) == 6) {
                    this.consumeBits(4);
                    this.paletteState.flag = 1;
                    for (int entry = 0; entry < 2; ++entry) {
                        this.paletteState.bytes[entry] = (byte) (this.bitBuffer >> 29 & 0x3);
                        if ((this.bitBuffer >> 31 & 0x1L) == 0x0) {
                            this.consumeBits(3);
                        } else {
                            this.paletteState.values[this.paletteState.bytes[entry]] = (this.bitBuffer >> 5 & 0xFFFFFF);
                            this.consumeBits(27);
                        }
                    }
                    this.decodePaletteBlock(this.blockX, this.blockY, writableRaster, 0, this.paletteState);
                    this.advanceMacroblock();
                } else if ((this.bitBuffer >> 28 & 0xF) == 14) {
                    this.blockX = (this.bitBuffer & 0xFF00000) >> 20;
                    this.blockY = (this.bitBuffer & 0xFF000) >> 12;
                    if (this.blockX > this.mbCols || this.blockY > this.mbRows) {
                        return 0;
                    }
                    this.consumeBits(20);
                    this.paletteState.flag = 1;
                    for (int entry = 0; entry < 2; ++entry) {
                        this.paletteState.bytes[entry] = (byte) (this.bitBuffer >> 29 & 0x3);
                        if ((this.bitBuffer >> 31 & 0x1L) == 0x0) {
                            this.consumeBits(3);
                        } else {
                            this.paletteState.values[this.paletteState.bytes[entry]] = (this.bitBuffer >> 5 & 0xFFFFFF);
                            this.consumeBits(27);
                        }
                    }
                    this.decodePaletteBlock(this.blockX, this.blockY, writableRaster, 0, this.paletteState);
                    this.advanceMacroblock();
                } else if ((this.bitBuffer >> 28 & 0xF) == 7) {
                    this.consumeBits(4);
                    this.paletteState.flag = 2;
                    for (int entry = 0; entry < 4; ++entry) {
                        this.paletteState.bytes[entry] = (byte) (this.bitBuffer >> 29 & 0x3);
                        if ((this.bitBuffer >> 31 & 0x1L) == 0x0) {
                            this.consumeBits(3);
                        } else {
                            this.paletteState.values[this.paletteState.bytes[entry]] = (this.bitBuffer >> 5 & 0xFFFFFF);
                            this.consumeBits(27);
                        }
                    }
                    this.decodePaletteBlock(this.blockX, this.blockY, writableRaster, 0, this.paletteState);
                    this.advanceMacroblock();
                } else if ((this.bitBuffer >> 28 & 0xF) == 15) {
                    this.blockX = (this.bitBuffer & 0xFF00000) >> 20;
                    this.blockY = (this.bitBuffer & 0xFF000) >> 12;
                    if (this.blockX > this.mbCols || this.blockY > this.mbRows) {
                        return 0;
                    }
                    this.consumeBits(20);
                    this.paletteState.flag = 2;
                    for (int entry = 0; entry < 4; ++entry) {
                        this.paletteState.bytes[entry] = (byte) (this.bitBuffer >> 29 & 0x3);
                        if ((this.bitBuffer >> 31 & 0x1L) == 0x0) {
                            this.consumeBits(3);
                        } else {
                            this.paletteState.values[this.paletteState.bytes[entry]] = (this.bitBuffer >> 5 & 0xFFFFFF);
                            this.consumeBits(27);
                        }
                    }
                    this.decodePaletteBlock(this.blockX, this.blockY, writableRaster, 0, this.paletteState);
                    this.advanceMacroblock();
                } else if ((this.bitBuffer >> 28 & 0xF) == 4) {
                    this.consumeBits(4);
                    this.decodeMacroblock(this.blockX, this.blockY, writableRaster, 2);
                    this.advanceMacroblock();
                } else if ((this.bitBuffer >> 28 & 0xF) == 12) {
                    this.blockX = (this.bitBuffer & 0xFF00000) >> 20;
                    this.blockY = (this.bitBuffer & 0xFF000) >> 12;
                    if (this.blockX > this.mbCols || this.blockY > this.mbRows) {
                        return 0;
                    }
                    this.consumeBits(20);
                    this.decodeMacroblock(this.blockX, this.blockY, writableRaster, 2);
                    this.advanceMacroblock();
                }
            }
            ++this.decodedBlocks;
            if (this.frameListener != null) {
                this.frameListener.onEvent(this.maxBlocks, this.blockX << 4, this.blockY << 4, 16, 16);
            }
            if (this.decodedBlocks > this.maxBlocks) {
                break;
            }
        }
        return length - (this.dataPos - startPos);
    }

    public int getDecodedCount() {
        return this.decodedBlocks;
    }
}
