package com.jalvoro.javaclient.product.jpeg;

import com.jalvoro.javaclient.AppUtils;
import com.jalvoro.javaclient.EventCallback;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Decodes codec 0x60 video: a frame, and a 16x16 block, is one baseline JPEG (JFIF) image.
 */
public class LegacyDecoder {
    // Standard algorithm: baseline sequential JPEG (ITU-T T.81), decoded by the JDK's javax.imageio reader
    public int mode = 1;
    int codecWidth;
    int codecHeight;
    int quality = 75;
    boolean sendBlockData = false;
    private byte[] inputData;
    private int startPos;
    int decodedBlocks = 0;

    public LegacyDecoder(EventCallback progress) {
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setStreaming(boolean sendBlocks) {
        this.sendBlockData = sendBlocks;
    }

    // The frame is decoded once all of it is in the buffer (the last part)
    public int decodeFrame(byte[] bytes, int offset, int length, boolean last, int width, int height, WritableRaster raster) {
        this.inputData = bytes;
        this.startPos = offset;
        this.codecWidth = width;
        this.codecHeight = height;
        this.decodedBlocks = 0;
        return this.decodeBuffered(length, last, raster);
    }

    public int decodeBuffered(int length, boolean last, WritableRaster raster) {
        if (!last) {
            return length;
        }
        BufferedImage image = this.readImage(this.inputData, this.startPos, this.inputData.length - this.startPos);
        if (image == null) {
            return -1;
        }
        this.drawImage(image, 0, 0, raster);
        this.decodedBlocks = ((image.getWidth() + 15) / 16) * ((image.getHeight() + 15) / 16);
        return 1;
    }

    public int decodeBlock(int blockX, int blockY, byte[] buffer, int length, WritableRaster raster) {
        BufferedImage image = this.readImage(buffer, 0, length);
        if (image == null) {
            return 0;
        }
        this.drawImage(image, blockX << 4, blockY << 4, raster);
        return 1;
    }

    public int getDecodedCount() {
        return this.decodedBlocks;
    }

    private BufferedImage readImage(byte[] bytes, int offset, int length) {
        try {
            return ImageIO.read(new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes, offset, length)));
        } catch (IOException ex) {
            return null;
        }
    }

    // Copy the picture into the raster at (x, y), clipped to the video size and the raster
    private void drawImage(BufferedImage image, int x, int y, WritableRaster raster) {
        int width = Math.min(image.getWidth(), raster.getWidth() - x);
        int height = Math.min(image.getHeight(), raster.getHeight() - y);
        if (this.codecWidth > 0) {
            width = Math.min(width, this.codecWidth - x);
        }
        if (this.codecHeight > 0) {
            height = Math.min(height, this.codecHeight - y);
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] rgb = image.getRGB(0, 0, width, height, null, 0, width);
        AppUtils.copyRowsToRaster(raster, x, y, width, height, rgb);
    }
}
