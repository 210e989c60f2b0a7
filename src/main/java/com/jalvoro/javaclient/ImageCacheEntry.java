/*
 * Serializable record of a rectangle, a cursor position and type, a compressed flag, raw bytes and
 * an AWT Image.
 */
package com.jalvoro.javaclient;

import java.awt.Image;
import java.io.Serializable;

class ImageCacheEntry implements Serializable {

    int left;
    int top;
    int right;
    int bottom;
    int cursorX;
    int cursorY;
    int cursorType;
    boolean compressed;
    byte[] data;
    Image image;
}
