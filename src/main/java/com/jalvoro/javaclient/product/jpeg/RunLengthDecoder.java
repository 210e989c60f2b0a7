/*
 * Decodes palette-based tile data into an int pixel array. setTarget fixes where tile pixel 0
 * lands and the row stride. Both decoders read a count byte whose low 7 bits give the palette
 * size, then that many 16-bit little-endian colors into codeTable, then pixel data. setPixel lays
 * pixel indexes out in rows 16 wide. With restrict set, the palette entry equal to restrictColor
 * is treated as transparent: its pixels are skipped, and whatever is already in the array stays.
 */
package com.jalvoro.javaclient.product.jpeg;

import java.util.HashMap;

public class RunLengthDecoder {
    HashMap cache = new HashMap();
    /**
     * Start offset of the target area in the pixel array.
     */
    protected int frameOffset = 0;
    /**
     * pixel width of frame buffer. this value is used to adjust positon of
     * written painted pixel.
     */
    protected int stride = 0;
    /**
     * current pixels array in a frame.
     */
    protected int[] pixels = null;
    /**
     * Base offset used by setPixel, copied from frameOffset by setTarget.
     */
    protected int pixelOffset = 0;
    ChunkDecoder reader;
    /**
     * Holds 256 entries, while the count byte allows at most 127 colors per tile.
     */
    short[] codeTable;

    public int outWidth = 0;
    public int outHeight = 0;
    public int outDepth = 0;



    RunLengthDecoder() {
        codeTable = new short[256];
        reader = new ChunkDecoder();
    }

    public void release() {
    }

    /**
     * Decodes a block whose color table is followed by run-length codes
     * read through the chunk decoder.
     */
    public void decodeRle(byte[] rawBuffer, short codeBitSize, short totalBitSize, boolean restrict, short restrictColor) {
        int takeOver = 0;
        int i = 0;
        int j = 0;
        short k = 0;

        k = (short) (rawBuffer[i++] & 0xff);//Symbol count

        k = (short) (k & 0x7f); // 7 bits mask
        int rear_end = -1;
        // The whole palette must lie inside the buffer, or nothing is drawn.
        if (i + 2 * k > rawBuffer.length) {
            return;
        }
        //read color code
        for (j = 0; j < k; j++) {
            codeTable[j] = (short) ((short) (rawBuffer[i] & 0xff) + (short) (((int) (rawBuffer[i + 1] << 8)) & 0xff00));
            i += 2;
            // If restrictColor occurs more than once, the last matching index is the transparent
            // one.
            if ((true == restrict) && (restrictColor == codeTable[j])) {
                rear_end = j;
            }
        }


        // A one-color palette fills every pixel and reads no further data.
        if (k == 1) {
            for (i = 0; i < totalBitSize; i++) {
                setPixel(i, codeTable[0]);
            }
            return;
        }
        reader.start(rawBuffer, i, codeBitSize, false);

        int x = 0;
        for (x = 0; x < totalBitSize;) {
            int code = reader.decodeSymbol();

            short run = 1;
            if (0 == (code & 0x01)) {
                short r;
                do {
                    r = reader.decodeSymbol();
                    run += r;
                } while (r == 0xff);

            }

            int rle_num = code >> 1;
            // The index is checked only against the table size, not against k, and an out-of-range
            // index stops decoding.
            if (rle_num < 0 || rle_num >= codeTable.length) {
                return;
            }

            if (rle_num != rear_end) {
                int data = codeTable[rle_num];
                while (0 < run-- && x < totalBitSize) {
                    setPixel(x++, (short) data);
                }
            } else {
                // A transparent run advances x without drawing.
                x += run;
            }
        } //end for
    }

    public void decodeExtended(byte[] rawBuffer, short codeBitSize, short totalBitSize, boolean restrict, short restrictColor) {
        int takeOver = 0;
        int front_end = 0;
        int j = 0;

        short k = 0;
        k = (short) (rawBuffer[front_end++] & 0xff);//Symbol count
        boolean directMode = false;
        // The high bit of the count byte selects run-length mode; otherwise indexes are
        // bit-packed.
        if (0 != (k & 0x80)) {
            directMode = true;
        }
        k = (short) (k & 0x7f);

        int rear_end = -1;
        if (front_end + 2 * k > rawBuffer.length) {
            return;
        }
        //read color code
        for (j = 0; j < k; j++) {
            codeTable[j] = (short) ((short) (rawBuffer[front_end] & 0xff) + (short) (((int) (rawBuffer[front_end + 1] << 8)) & 0xff00));
            front_end += 2;
            if ((true == restrict) && (restrictColor == codeTable[j])) {
                rear_end = j;
            }
        }

        if (k == 1) {
            for (int i = 0; i < totalBitSize; i++) {
                setPixel(i, codeTable[0]);
            }
            return;
        }

        int frameOffset = 0;
        short code = 0;

        if (!directMode) {
            //bit-packed color indexes
            short bit = 0;
            // With no palette, exactly 256 raw 16-bit colors follow, and totalBitSize is ignored.
            if (k == 0) {
                for (int x = 0; x < 256; x++) {
                    if (front_end + 1 >= rawBuffer.length) {
                        return;
                    }
                    short code0 = (short) ((short) (rawBuffer[front_end] & 0xff) + (short) (((int) (rawBuffer[front_end + 1] << 8)) & 0xff00));
                    front_end += 2;
                    setPixel(x, code0);
                }
                return;
            } else if (k > 16) {
                bit = 8;
            } else if (k > 4) {
                bit = 4;
            } else if (k > 2) {
                bit = 2;
            } else {
                bit = 1;
            }
            int bitBuffer = 0;
            int bitCounter = 0;
            int count = totalBitSize;
            // Decoding goes on until the current byte is used up, so the final byte is always
            // fully decoded; 10 pixels at 2 bits read 3 bytes and write 12 pixels.
            while (frameOffset < count || (0 != bitCounter)) {
                if (bitCounter == 0) {
                    if (front_end >= rawBuffer.length) {
                        return;
                    }
                    bitBuffer = rawBuffer[front_end++] & 0xff;
                    bitCounter = 8;
                }
                bitCounter -= bit;
                // With 8-bit codes the 0x7f mask drops the top bit, so only the first 128 entries
                // can be reached.
                code = (short) (bitBuffer >>> bitCounter & ((1 << bit) - 1) & 0x7f);
                if (code != rear_end) {
                    setPixel(frameOffset, codeTable[code]);
                }
                frameOffset += 1;
            } //end while
        } else {
            int data;
            // Each run here is a raw 16-bit color and a run length of 1 plus the following bytes,
            // read for as long as a byte equals 0xff. For example, bytes 0x34 0x12 0x03 paint
            // color 0x1234 on 4 pixels.
            if (k == 0) {
                int count = totalBitSize;
                while (frameOffset < count) {
                    if (front_end + 1 >= rawBuffer.length) {
                        return;
                    }
                    data = (int) (rawBuffer[front_end] & 0xff)
                            + (int) (((int) (rawBuffer[front_end + 1] << 8)) & 0xff00);
                    front_end += 2;
                    int run = 1;
                    do {
                        if (front_end >= rawBuffer.length) {
                            return;
                        }
                        code = (short) (rawBuffer[front_end++] & 0xff);
                        run += code;
                    } while (code == 0xff);
                    while (run-- > 0 && frameOffset < count) {
                        setPixel(frameOffset++, (short) data);
                    }
                }
            } else {
                while (frameOffset < totalBitSize) {
                    if (front_end >= rawBuffer.length) {
                        return;
                    }
                    // The low 7 bits hold the palette index; the high bit says that run bytes
                    // follow.
                    code = (short) (rawBuffer[front_end++] & 0xff);
                    short run = 1;
                    if (0 != (code & 0x80)) {
                        short rc;
                        do {
                            if (front_end >= rawBuffer.length) {
                                return;
                            }
                            rc = (short) (rawBuffer[front_end++] & 0xff);
                            run += rc;
                        } while (rc == 0xff);
                    }
                    code = (short) (code & 0x7f);
                    if (code != rear_end) {
                        data = codeTable[code];
                        while (run-- > 0 && frameOffset < totalBitSize) {
                            setPixel(frameOffset++, (short) data);
                        }
                    } else {
                        frameOffset += run;
                    }
                } //end while
            }


        }
    }

    public void setTarget(int sx, int sy, int stride, int[] data) {
        // For example, sx 16, sy 2 and stride 1024 give offset 2 * 1024 + 16 = 2064.
        this.frameOffset = (sy * stride) + sx;
        this.pixels = data;
        this.pixelOffset = frameOffset;
        this.stride = stride;

    }

    public void setPixel(int index, short data) {
        // Index 37 maps to column 5 of row 2, which is 5 + 2 * stride past pixelOffset. Targets
        // outside the array are dropped silently.
        int offset = index % 16 + (index / 16) * this.stride;
        int target = offset + this.pixelOffset;
        if (index < 0 || target < 0 || target >= this.pixels.length) {
            return;
        }
        // The short is sign-extended into the int array, so colors with bit 15 set are stored as
        // negative values.
        this.pixels[target] = data;
    }
}
