package com.jalvoro.javaclient;

import java.awt.Rectangle;

/**
 * run paints dirtyRect synchronously and needs it set whenever target is set; scheduleRepaint
 * instead queues an ordinary repaint of the given rectangle.
 */
class RepaintTask implements Runnable {

    ImagePanel target = null;
    Rectangle dirtyRect = null;
    boolean pending = false;

    public void run() {
        if (target != null)
            target.paintImmediately(dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);
    }

    void scheduleRepaint(Rectangle rect) {
            repaintRect(rect);
    }

    void repaintRect(Rectangle repaintRect) {
            target.repaint(
                            repaintRect.x,
                            repaintRect.y,
                            repaintRect.width,
                            repaintRect.height);
    }
}
