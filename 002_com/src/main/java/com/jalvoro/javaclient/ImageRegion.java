package com.jalvoro.javaclient;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

class ImageRegion {
    Graphics2D graphics;
    Rectangle bounds;
    BufferedImage buffer;
    int index;
    boolean visible;
    float alpha ; //1 not transparnet.
    int width ;
    int height;
     boolean locked;
     final ControlPanel owner;

    /**
     * Corners are left, top, right, bottom. alpha1 is a percent: 50 gives 0.5, and values outside
     * 0 to 100 fall back to fully opaque.
     */
    ImageRegion(ControlPanel owner,int l, int t, int r, int b, int alpha1) {
        this.owner = owner;
        alpha = 1.0f;
        this.locked = false;

        int w, h;

        w = r - l;
        h = b- t;

        width = w;
        height = h;

        int total = w*h;

        bounds = new Rectangle(l, t, w, h);
        alpha = (float)(alpha1/100.0);
        if (alpha < 0.0f || alpha > 1.0f) alpha = 1.0f;

        // BufferedImage needs width and height above zero, so r must exceed l and b must exceed t.
        buffer = new BufferedImage(w,h, BufferedImage.TYPE_INT_RGB);
        graphics = (Graphics2D)buffer.getGraphics();
    }

}
