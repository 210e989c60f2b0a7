package com.jalvoro.stub;

import com.jalvoro.javaclient.HuffmanTable;
import com.jalvoro.javaclient.product.jpeg.JpegDecoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in KVM switch (stubs/), NOT of the product: the switch's side of the video.
 * It turns a picture into the video messages that the client's VideoMessageHandler decodes,
 * written from what that class, KNProductImp.run and the three decoders parse.
 *
 * Call {@code new ScreenEncoder(codec).encode(screen)} and write the returned messages, in order,
 * on the session socket (after the login). They are unciphered: 2-byte header (byte0 = length low;
 * byte1 = bit7 next-block, bits6..4 frame id, bit3 ciphered, bit2 extended header, bits1..0
 * length high) and body. The list is
 * <ol>
 * <li>the status message (frame id 6): resolution, refresh rate 60, and the item 0 = codec; the
 * client applies it only when it changes, so every call may send it;</li>
 * <li>the frame (frame id 4, extended header): sub-type 2 "init stream" with the first part of the
 * stream, sub-type 3 with the following parts, and an empty sub-type 4 "end frame".</li>
 * </ol>
 * The stream is 0x12345678, then for codecs 0x61/0x62 an 8-byte header (byte 6 = quantisation table
 * level) and 16x16 YCbCr 4:2:0 macroblocks of Huffman-coded DCT blocks (block code 8 = placed
 * macroblock, 9 = end of frame) packed in little-endian 32-bit words, or for codec 0x60 one baseline
 * JPEG image; it ends with the guard 0x87 'e' 'C' '!'.
 */
public class ScreenEncoder {

    static final int MAX_PART = 1023;          // the length field has 10 bits
    static final int MAX_MACROBLOCK = 400;     // the client decodes on while 512 more bytes are in
    static final int[] ZIGZAG = JpegDecoder.zigzagOrder;
    static final int[][] LUMA_QUANT = {JpegDecoder.quantLuma0, JpegDecoder.quantLuma1, JpegDecoder.quantLuma2,
            JpegDecoder.quantLuma3, JpegDecoder.quantLuma4, JpegDecoder.quantLuma5, JpegDecoder.quantLuma6,
            JpegDecoder.quantLuma7, JpegDecoder.quantLuma8, JpegDecoder.quantLuma9, JpegDecoder.quantLuma10,
            JpegDecoder.quantLuma11};
    static final int[][] CHROMA_QUANT = {JpegDecoder.quantChroma0, JpegDecoder.quantChroma1, JpegDecoder.quantChroma2,
            JpegDecoder.quantChroma3, JpegDecoder.quantChroma4, JpegDecoder.quantChroma5, JpegDecoder.quantChroma6,
            JpegDecoder.quantChroma7, JpegDecoder.quantChroma8, JpegDecoder.quantChroma9, JpegDecoder.quantChroma10,
            JpegDecoder.quantChroma11};
    static final double[][] COS = new double[8][8];     // cos((2x + 1) u pi / 16)

    static {
        for (int x = 0; x < 8; x++) {
            for (int u = 0; u < 8; u++) {
                COS[x][u] = Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }
    }

    final int codec;

    public ScreenEncoder(int codec) {
        this.codec = codec;
    }

    public List<byte[]> encode(BufferedImage screen) {
        List<byte[]> messages = new ArrayList<byte[]>();
        messages.add(status(screen.getWidth(), screen.getHeight()));
        byte[] stream = codec == 0x60 ? jpegStream(screen) : blockStream(screen);
        int subType = 2;
        for (int off = 0; off < stream.length; off += MAX_PART) {
            messages.add(framePart(subType, stream, off, Math.min(MAX_PART, stream.length - off)));
            subType = 3;
        }
        messages.add(framePart(4, stream, 0, 0));
        return messages;
    }

    // Frame id 6: 10 bytes of video state, 2 unused bytes, then (type, value) items of 2+2 bytes;
    // the length field counts all but the first 10 bytes
    byte[] status(int width, int height) {
        byte[] body = {(byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8),
                0, 0, 0, 0, 60, 1, 0, 0, 0, 0, (byte) codec, 0};
        return message(0x60, body, 0, body.length, body.length - 10);
    }

    // Frame id 4 with the extended header byte (header length 0 << 4 | sub-type); the length field
    // counts the stream bytes only
    static byte[] framePart(int subType, byte[] stream, int off, int len) {
        byte[] body = new byte[len + 1];
        body[0] = (byte) subType;
        System.arraycopy(stream, off, body, 1, len);
        return message(0x44, body, 0, body.length, len);
    }

    static byte[] message(int flags, byte[] body, int off, int len, int lengthField) {
        byte[] msg = new byte[len + 2];
        msg[0] = (byte) lengthField;
        msg[1] = (byte) (flags | (lengthField >> 8 & 3));
        System.arraycopy(body, off, msg, 2, len);
        return msg;
    }

    static byte[] jpegStream(BufferedImage screen) {
        BufferedImage rgb = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(screen, 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x12); out.write(0x34); out.write(0x56); out.write(0x78);
        try {
            ImageIO.write(rgb, "jpg", out);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        out.write(0x87); out.write('e'); out.write('C'); out.write('!');
        return out.toByteArray();
    }

    // From table level 7 down (11 is the finest), the first whose macroblocks all stay small enough
    static byte[] blockStream(BufferedImage screen) {
        for (int level = 7; ; level--) {
            BitWriter bits = new BitWriter();
            if (encodeBlocks(screen, level, bits) || level == 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] head = {0x12, 0x34, 0x56, 0x78, 0, 0, 0, 0, 0, 0, (byte) level, 0};
                out.write(head, 0, head.length);
                byte[] data = bits.finish();
                out.write(data, 0, data.length);
                out.write(0x87); out.write('e'); out.write('C'); out.write('!');
                return out.toByteArray();
            }
        }
    }

    // Baseline JPEG coding of each macroblock (T.81 F.1.2), with the client's quantisation tables
    static boolean encodeBlocks(BufferedImage screen, int level, BitWriter bits) {
        int[] lumaQuant = LUMA_QUANT[level];
        int[] chromaQuant = CHROMA_QUANT[level];
        Huffman lumaDc = new Huffman(HuffmanTable.lumaDcBits, HuffmanTable.lumaDcValues);
        Huffman lumaAc = new Huffman(HuffmanTable.lumaAcBits, HuffmanTable.lumaAcValues);
        Huffman chromaDc = new Huffman(HuffmanTable.chromaDcBits, HuffmanTable.chromaDcValues);
        Huffman chromaAc = new Huffman(HuffmanTable.chromaAcBits, HuffmanTable.chromaAcValues);
        int[] pred = new int[3];
        boolean small = true;
        int[][] planes = new int[3][];
        for (int row = 0; row < (screen.getHeight() + 15) / 16; row++) {
            for (int col = 0; col < (screen.getWidth() + 15) / 16; col++) {
                int start = bits.length();
                bits.put(0x8 << 16 | col << 8 | row, 20);
                macroblock(screen, col << 4, row << 4, planes);
                for (int b = 0; b < 4; b++) {
                    pred[0] = block(planes[0], (b & 1) * 8, (b >> 1) * 8, 16, lumaQuant, pred[0], lumaDc, lumaAc, bits);
                }
                pred[1] = block(planes[1], 0, 0, 8, chromaQuant, pred[1], chromaDc, chromaAc, bits);
                pred[2] = block(planes[2], 0, 0, 8, chromaQuant, pred[2], chromaDc, chromaAc, bits);
                small &= (bits.length() - start) / 8 <= MAX_MACROBLOCK;
            }
        }
        bits.put(0x9, 4);
        return small;
    }

    // BT.601 studio-range YCbCr (the decoders' conversion), chroma averaged over 2x2 pixels;
    // pixels beyond the picture repeat its edge
    static void macroblock(BufferedImage screen, int x0, int y0, int[][] planes) {
        planes[0] = new int[256];
        planes[1] = new int[64];
        planes[2] = new int[64];
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int p = screen.getRGB(Math.min(x0 + x, screen.getWidth() - 1), Math.min(y0 + y, screen.getHeight() - 1));
                int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                planes[0][y * 16 + x] = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                planes[1][(y >> 1) * 8 + (x >> 1)] += ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                planes[2][(y >> 1) * 8 + (x >> 1)] += ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
            }
        }
        for (int i = 0; i < 64; i++) {
            planes[1][i] = (planes[1][i] + 2) >> 2;
            planes[2][i] = (planes[2][i] + 2) >> 2;
        }
    }

    // One 8x8 block: forward DCT, quantisation, DC difference and AC run/size codes; returns the DC
    static int block(int[] plane, int x0, int y0, int stride, int[] quant, int pred, Huffman dc, Huffman ac, BitWriter bits) {
        int[] zz = new int[64];
        for (int v = 0; v < 8; v++) {
            for (int u = 0; u < 8; u++) {
                double sum = 0;
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        sum += (plane[(y0 + y) * stride + x0 + x] - 128) * COS[x][u] * COS[y][v];
                    }
                }
                double f = sum / 4 * (u == 0 ? Math.sqrt(0.5) : 1) * (v == 0 ? Math.sqrt(0.5) : 1);
                zz[ZIGZAG[v * 8 + u]] = (int) Math.round(f / quant[v * 8 + u]);
            }
        }
        putValue(dc, 0, zz[0] - pred, bits);
        int run = 0;
        for (int k = 1; k < 64; k++) {
            if (zz[k] == 0) {
                run++;
                continue;
            }
            for (; run > 15; run -= 16) {
                bits.put(ac.code[0xF0], ac.size[0xF0]);
            }
            putValue(ac, run, zz[k], bits);
            run = 0;
        }
        if (run > 0) {
            bits.put(ac.code[0], ac.size[0]);
        }
        return zz[0];
    }

    // The Huffman code of (run << 4 | size), then the value in size bits (negatives as value - 1)
    static void putValue(Huffman table, int run, int value, BitWriter bits) {
        int size = 32 - Integer.numberOfLeadingZeros(Math.abs(value));
        int symbol = run << 4 | size;
        bits.put(table.code[symbol], table.size[symbol]);
        bits.put(value < 0 ? value - 1 : value, size);
    }

    // Code and code length of each symbol, from the client's HuffmanTable
    static class Huffman {
        final int[] code = new int[256];
        final int[] size = new int[256];

        Huffman(int[] counts, int[] symbols) {
            HuffmanTable table = new HuffmanTable();
            table.build(counts, symbols);
            int k = 0;
            for (int length = 1; length <= 16; length++) {
                for (int i = 0; i < table.codeCounts[length]; i++, k++) {
                    code[table.values[k]] = table.firstCodes[length] + i;
                    size[table.values[k]] = length;
                }
            }
        }
    }

    // Bits from the most significant down, in 32-bit words stored little-endian (the decoders' reader)
    static class BitWriter {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int word;
        int used;
        int count;

        void put(int value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                word = word << 1 | (value >> i & 1);
                count++;
                if (++used == 32) {
                    flushWord();
                }
            }
        }

        int length() {
            return count;
        }

        void flushWord() {
            out.write(word);
            out.write(word >> 8);
            out.write(word >> 16);
            out.write(word >> 24);
            word = 0;
            used = 0;
        }

        byte[] finish() {
            if (used > 0) {
                word <<= 32 - used;
                flushWord();
            }
            return out.toByteArray();
        }
    }
}
