/*
 * Static raster helpers; copyPixels copies a block of packed int pixels row by row into an
 * int-backed raster's data array.
 */
package com.jalvoro.javaclient.product.kvm;

import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;

public class RasterUtil {
    public static void paintBytes(byte[] bytes, int offset, int length, int width, int height) {
    }

    public static void debugLog(String message, int level) {
    }

    public static void copyPixels(WritableRaster writableRaster, int x, int y, int width, int height, int[] rgb) {
        int rows = height;
        int rasterWidth = writableRaster.getWidth();
        int rasterHeight = writableRaster.getHeight();
        // Rows past the bottom are cut off. For example, a 480-row raster with y 470 and height 20
        // copies 10 rows, and a y past the bottom returns.
        if (y + rows > rasterHeight) {
            rows = rasterHeight - y;
            if (rows < 0) {
                return;
            }
        }
        // Any exception, such as a non-int buffer or an index out of range, is caught, and rows
        // copied so far stay written.
        try {
            int[] dst = ((DataBufferInt) writableRaster.getDataBuffer()).getData();
            for (int row = 0; row < rows; row++) {
                System.arraycopy(rgb, row * width, dst, x + rasterWidth * (y + row), width);
            }
        } catch (Exception unused) {
        }
    }
}
