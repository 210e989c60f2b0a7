/*
 * Serializable holder for a rectangle's position, size and offsets, a flags value, a compressed
 * marker, pixel bytes and an Image.
 */
package com.jalvoro.javaclient;

import java.awt.Image;
import java.io.Serializable;

class ScreenSnapshot implements Serializable {

    int x;
    int y;
    int width;
    int height;
    int offsetX;
    int offsetY;
    int flags;
    boolean compressed;
    byte pixelData[];
    Image image;
}
