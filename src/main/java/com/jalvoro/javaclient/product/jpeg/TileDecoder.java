/*
 * Decodes one compressed 16x16 tile into an int pixel array, or applies a palette update when bit
 * 7 of the first byte is set. All state is static: the constructor allocates the row-mask and
 * sample buffers, init stores the target array, the input and its length, and decode passes them
 * to decodeBlock. decodeBlock first reads a 16-bit column mask for each row from a bit stream,
 * then unpacks three planes of 5-bit samples into rowBuffer, and finally turns each masked
 * position into an ARGB pixel with makeColor. readBits bounds its reads by the static dataLength,
 * so init must run before decode.
 */
package com.jalvoro.javaclient.product.jpeg;

public class TileDecoder {
    /**
     * Total bytes of the current input; readBits and the palette loop test against this field, not
     * the length argument of decodeBlock.
     */
    static int dataLength;
    static int[] pixels;
    static byte[] input;
    static int inputOffset;
    static int srcStart;
    static int srcEnd;
    static int outputOffset;
    static int tempA = 0;
    static int tempB = 0;
    static int tempC = 0;
    /**
     * Array being bit-read; decodeBlock sets it, bitCount and readPos before its first readBits
     * call.
     */
    static byte[] compressed;
    /**
     * Bits still unread in currentByte; zero makes the next call load a new byte.
     */
    static int bitCount;
    static int readPos;
    static byte currentByte;
    /**
     * One 16-bit column mask per tile row, with bit 15 as column 0; cleared at the start of each
     * tile.
     */
    static short[] rowMask;
    /**
     * Decoded samples: the blue plane, then green, then red, each planeSize bytes long.
     */
    static byte[] rowBuffer;

    /**
     * Both buffers are static, so an instance must be constructed before decodeBlock runs, and
     * each construction replaces them for every caller.
     */
    public TileDecoder() {
        rowMask = new short[16];
        rowBuffer = new byte[1024];
    }

    /**
     * Only records its arguments and resets inputOffset; nothing is decoded until decode is
     * called.
     */
    public static void init(int[] pixels, int outputOffset, int dataLength, byte[] input, int srcStart, int srcEnd) {
        TileDecoder.pixels = pixels;
        TileDecoder.input = input;
        inputOffset = 0;
        TileDecoder.outputOffset = outputOffset;
        TileDecoder.dataLength = dataLength;
        TileDecoder.srcStart = srcStart;
        TileDecoder.srcEnd = srcEnd;
    }

    public static int decode() {
        return decodeBlock(input, pixels, dataLength, 0, 0, 0, 0, 0);
    }

    // Reads the given number of bits, most significant first; the stream starts after a 4-byte header.
    static int readBits(int count) {
        int result = 0;

        do {
            if (bitCount == 0) {
                // Bytes at or past dataLength read as zero, so a truncated stream yields zero bits
                // instead of an exception.
                if (4 + readPos >= dataLength) {
                    currentByte = 0;
                } else {
                    currentByte = compressed[4 + readPos++];
                }

                bitCount = 8;
            }

            if ((currentByte & 0x80) != 0) {
                result |= 1;
            }

            --bitCount;
            // Shifting left keeps the next bit in bit 7; readBits(4) on a fresh byte 0xA0 returns
            // 0b1010 = 10 and leaves four bits pending.
            currentByte = (byte)(currentByte << 1);
            --count;
            if (count != 0) {
                result <<= 1;
            }
        } while(count != 0);

        return result;
    }

    // Expands 5-bit components into an opaque ARGB pixel.
    static int makeColor(int blue, int green, int red, int shift) {
        // With these zeroed the additions below leave each component unchanged; each is shifted,
        // then clamped to 0..31.
        tempC = 0;
        tempB = 0;
        tempA = 0;
        if ((blue = blue << shift) > 4) {
            blue += tempC;
        }

        if (blue > 31) {
            blue = 31;
        }

        if (blue < 0) {
            blue = 0;
        }

        if ((green = green << shift) > 4) {
            green += tempB;
        }

        if (green > 31) {
            green = 31;
        }

        if (green < 0) {
            green = 0;
        }

        if ((red = red << shift) > 4) {
            red += tempA;
        }

        if (red > 31) {
            red = 31;
        }

        if (red < 0) {
            red = 0;
        }

        // Each 5-bit value lands in the top of its byte: blue 31, green 0, red 0 gives 31<<3 =
        // 0xF8 and the pixel 0xFF0000F8.
        return blue << 3 | green << 11 | red << 19 | 0xff000000;
    }

    static int decodeBlock(byte[] data, int[] output, int length, int reservedA, int shift, int reservedB, int reservedC, int reservedD) {
        int header = data[0] & 0xff;
        if ((header & 0x80) != 0) {
            // Palette update: each entry is an index byte followed by a little-endian RGB555 colour.
            int pos = 1;
            for (int entries = header & 0x7f; entries != 0; entries--) {
                // Stops when fewer than three bytes remain from pos, leaving the rest of the
                // entries unapplied.
                if (pos >= dataLength - 2) {
                    return 1;
                }
                int indexByte = data[pos++] & 0xff;
                // The two nibbles recombine to the byte's own value, so the entry written into
                // output is at index 0..255.
                int index = (indexByte >>> 4) * 16 + (indexByte & 0xf);
                int rgb = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8;
                pos += 2;
                // Palette colours use shift 0; rgb 0x7C00 gives red 31, green 0, blue 0.
                int color = makeColor(rgb & 0x1f, rgb >>> 5 & 0x1f, rgb >>> 10 & 0x1f, 0);
                if (index > 256) {
                    return 1;
                }
                output[index] = color;
            }
            return 1;
        }

        // Resetting the reader makes each tile's bit stream start at byte 4, after the header,
        // nibble count and row bits.
        bitCount = 0;
        readPos = 0;
        compressed = data;

        // Bit mask of the rows that carry a 16-bit column mask.
        int rowBits = data[2] & 0xff | data[3] << 8;
        // Every prefix read below, with or without a nibble, uses one from this budget; the loop
        // ends when it reaches zero or when no row bits remain.
        int nibblesLeft = data[1] & 0xff;
        int row = 0;
        for (int i = 0; i < 16; i++) {
            rowMask[i] = 0;
        }
        while (nibblesLeft != 0) {
            if ((rowBits & 0x8000) != 0) {
                int mask = 0;
                int nibbleShift = 12;
                // Prefix 1 is followed by a 4-bit nibble placed at bits 15..12, then 11..8 and so
                // on; prefix 00 leaves a zero nibble; prefix 01 ends the row early.
                do {
                    if (readBits(1) == 0) {
                        int code = readBits(1);
                        if (code == 0) {
                            nibblesLeft--;
                            nibbleShift -= 4;
                        } else if (code == 1) {
                            nibblesLeft--;
                            break;
                        }
                    } else {
                        mask |= readBits(4) << nibbleShift;
                        nibbleShift -= 4;
                        nibblesLeft--;
                    }
                } while ((nibbleShift & 0x80) == 0);
                rowMask[row] = (short) mask;
            }
            // Rows follow bit 15 downwards, so bit 15 of the original value is row 0.
            rowBits <<= 1;
            if (rowBits == 0) {
                break;
            }
            row++;
        }

        // Three planes of 5-bit samples, run-length and delta coded.
        int planeSize = data[0] & 0xff;
        // One sample per plane per set mask bit; a header of 10 means 30 samples.
        int remaining = (planeSize << 1) + planeSize;
        int outPos = 0;
        while (remaining != 0) {
            int sample = readBits(5);
            // Flag 1: a 2-bit count, writing count+1 copies, so 1 to 4.
            if (readBits(1) != 0) {
                int run = readBits(2);
                while (remaining != 0) {
                    rowBuffer[outPos] = (byte) sample;
                    outPos++;
                    remaining--;
                    if (run == 0) {
                        break;
                    }
                    run--;
                }
                continue;
            }
            if (readBits(1) != 0) {
                // Three-bit delta in which 4 acts as an escape.
                int delta = readBits(3);
                if (delta == 4) {
                    int other = readBits(5);
                    if (other == sample) {
                        // Long run: 8 bits plus 128, writing 129 to 384 copies.
                        int run = (readBits(8) & 0xff) + 128;
                        while (remaining != 0) {
                            rowBuffer[outPos] = (byte) sample;
                            outPos++;
                            remaining--;
                            if (run == 0) {
                                break;
                            }
                            run--;
                        }
                        continue;
                    }
                    // Alternating pair of samples.
                    int run = readBits(7);
                    // Each pass writes sample then other for up to run+1 pairs; run 1 with samples
                    // 3 and 9 gives 3 9 3 9.
                    while (true) {
                        rowBuffer[outPos] = (byte) sample;
                        outPos++;
                        if (remaining == 0) {
                            break;
                        }
                        remaining--;
                        rowBuffer[outPos] = (byte) other;
                        outPos++;
                        if (remaining == 0) {
                            break;
                        }
                        remaining--;
                        if (run == 0) {
                            break;
                        }
                        run--;
                    }
                    continue;
                }
                // Delta chain: the sample is written, then each delta is added and the result
                // written; the next escape value 4 ends the chain and is consumed.
                rowBuffer[outPos] = (byte) sample;
                outPos++;
                if (remaining != 0) {
                    remaining--;
                }
                while (remaining != 0) {
                    if ((delta & 4) != 0) {
                        // Sign-extends within a byte: 6 becomes 0xFE, so after the byte cast the
                        // sample drops by 2; sample 10 with deltas 1 then 6 writes 10, 11, 9.
                        delta |= 0xf8;
                    }
                    sample += delta;
                    rowBuffer[outPos] = (byte) sample;
                    outPos++;
                    remaining--;
                    delta = readBits(3);
                    if (delta == 4) {
                        break;
                    }
                }
                continue;
            }
            // Flags 0 and 0: a 7-bit count, writing count+1 copies.
            int run = readBits(7);
            while (remaining != 0) {
                rowBuffer[outPos] = (byte) sample;
                outPos++;
                remaining--;
                if (run == 0) {
                    break;
                }
                run--;
            }
        }

        // Pixels go to output[row*16 + col]; positions whose mask bit is clear keep their previous
        // values.
        int rowStart = 0;
        int src = 0;
        int stride = data[0] & 0xff;
        for (int r = 0; r < 16; r++) {
            int bits = rowMask[r] & 0xffff;
            int col = 0;
            // Columns advance from bit 15; the loop stops once no set bits remain, and each set
            // bit consumes the next src.
            while (bits != 0) {
                if ((bits & 0x8000) != 0) {
                    int blue = rowBuffer[src] & 0xff;
                    // Green and red for the same pixel lie stride and 2*stride further on; stride
                    // 10 and src 3 read bytes 3, 13 and 23.
                    int green = rowBuffer[src + stride] & 0xff;
                    int red = rowBuffer[src + (stride << 1)] & 0xff;
                    src++;
                    output[rowStart + col] = makeColor(blue, green, red, shift);
                }
                bits <<= 1;
                col++;
            }
            rowStart += 16;
        }
        return 1;
    }
}
