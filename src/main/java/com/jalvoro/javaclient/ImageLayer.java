/*
 * Holds an RGB off-screen image the size of a rectangle, together with its graphics context, its
 * bounds, a scale and state flags, for a NoSdLayer owner.
 */
package com.jalvoro.javaclient;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

class ImageLayer
{
    Graphics2D graphics;
    Rectangle bounds;
    BufferedImage image;
    int index;
    boolean dirty;
    float scale;
    int width;
    int height;
    boolean ready;
    final NoSdLayer owner;

    ImageLayer(NoSdLayer owner, int left, int top, int right, int bottom, int scale)
    {
        this.owner = owner;
        this.scale = 1.0f;
        ready = false;
        width = right - left;
        height = bottom - top;
        bounds = new Rectangle(left, top, width, height);
        // The scale is given in percent, so 50 becomes 0.5; values below 0 or above 100 fall back
        // to 1.0.
        this.scale = (float )(scale / 100.0);
        if(this.scale < 0 || this.scale > 1)
        {
            this.scale = 1.0f;
        }
        // BufferedImage rejects a zero or negative size, so right must exceed left and bottom must
        // exceed top.
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        graphics = (Graphics2D )image.getGraphics();
    }
}
