package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Holds the screen image (displayImage) and a scaled, colour-mapped copy (workImage), both
 * 4096x2300 INT_RGB. paintTo draws whichever is current.
 */
public class ScreenRenderer implements ColorAdjuster {

    private char[] curveChars;
    private int[] redMap;
    private int[] greenMap;
    private int[] blueMap;
    private boolean mapsModified = false;

    private BufferedImage workImage;
    private BufferedImage displayImage;
    private BufferedImage pendingImage;
    private BufferedImage spareImage;

    /**
     * These alias the images' raster arrays, so writes through them change the images directly.
     */
    int[] backPixels = null;
    int[] frontPixels = null;

    int[] scaleMapX;
    int[] scaleMapY;
    int[] unscaleMapX;
    int[] unscaleMapY;

    ClientConfig settings;
    ImagePanel panel;

    ScaleState scaler;

    int lastWidth;
    int lastHeight;
    long lastFrameTime = 0L;
    private final int maxSteps = 300;
    private boolean paused = false;
    RepaintTask updateQueue;
    Rectangle dirtyRect = new Rectangle();
    private int redOffset;
    private int greenOffset;
    private int blueOffset;

    int[] brightnessTable = new int[256];
    private boolean refreshNeeded = true;
    int[] rowCounts = new int[32];
    Rectangle unionRect = null;
    private boolean wasDirty = false;

    boolean initialized = false;

    public ScreenRenderer() {
        this.greenOffset = 0;
        this.blueOffset = 0;
        this.redOffset = 0;
        redMap = new int[256];
        int[] greenTable = greenMap = new int[256];
        blueMap = new int[256];
        // start with identity colour maps
        int i = 0;
        while (i < 256) {
            int[] tmp = redMap;
            blueMap[i] = i;
            greenTable[i] = i;
            tmp[i] = i;
            ++i;
        }
        this.curveChars = new char[256];
        this.mapsModified = false;
        this.displayImage = null;
        this.workImage = null;
        this.backPixels = null;
        this.frontPixels = null;
        this.updateQueue = new RepaintTask();
    }

    public void attach(ScaleState scaler, ClientConfig settings) {
        this.scaler = scaler;
        this.settings = settings;
        this.workImage = new BufferedImage(4096, 2300, BufferedImage.TYPE_INT_RGB);
        this.spareImage = null;
        this.lastFrameTime = 0L;
        this.paused = false;
        this.backPixels = ((DataBufferInt) this.workImage.getRaster().getDataBuffer()).getData();
        this.displayImage = new BufferedImage(4096, 2300, BufferedImage.TYPE_INT_RGB);
        this.frontPixels = ((DataBufferInt) this.displayImage.getRaster().getDataBuffer()).getData();
        // pendingImage starts as the display image; swapBuffers makes it current again.
        this.pendingImage = this.displayImage;
        int n = this.settings.getRedGain();
        this.redOffset = n;
        int n2 = this.settings.getGreenGain();
        this.greenOffset = n2;
        int n3 = this.settings.getBlueGain();
        this.blueOffset = n3;
        int[][][] points = this.settings.getPoints();
        ColorMapBuilder builder = new ColorMapBuilder();
        builder.setPoints(0, points[this.settings.getCurveIndex()]);
        builder.setMaxLevel(255);
        builder.setSize(256, 256);
        // setBrightness runs last so the final maps are built with the configured brightness
        // table. setCurve rebuilds with whatever table is current at that point.
        this.setCurve(builder.build().getCurve(0));
        this.setBrightness(this.settings.getContrastLevel());
        ThreadUtil.clearImage(this.workImage);
        // Shared by reference, so rebuilds in ScaleState are seen here without copying.
        this.scaleMapX = this.scaler.scaleX;
        this.scaleMapY = this.scaler.scaleY;
        this.unscaleMapX = this.scaler.unscaleX;
        this.unscaleMapY = this.scaler.unscaleY;
        // 1000 is the unscaled factor, so scaleChanged reports false until the scale moves away
        // from it.
        this.lastWidth = 1000;
        this.lastHeight = 1000;
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void swapBuffers() {
        this.displayImage = this.pendingImage;
        this.refreshNeeded = true;
        // Both images are cleared after the switch, so the new display image starts black.
        ThreadUtil.clearImage(this.workImage);
        ThreadUtil.clearImage(this.displayImage);
    }

    public void setPanel(ImagePanel panel) {
        this.panel = panel;
        this.updateQueue.target = panel;
    }

    public BufferedImage getDisplayImage() {
        return this.displayImage;
    }

    /**
     * Redraws into workImage at once, so the scaled copy matches the new image.
     */
    public void setDisplayImage(BufferedImage image, boolean needRefresh) {
        this.refreshNeeded = needRefresh;
        this.displayImage = image;
        this.drawScaled(this.displayImage, this.workImage, null);
    }

    public boolean isScaled() {
        return !(this.scaler.getScaleWidth() == 1000 && this.scaler.getScaleHeight() == 1000);
    }

    // a redraw into the work image is needed when scaled or when the colour maps are not identity
    public boolean needsRefresh() {
        return !(this.scaler.getScaleWidth() == 1000 && this.scaler.getScaleHeight() == 1000) || this.refreshNeeded && this.mapsModified;
    }

    /**
     * Records the current factors, so only the first call after a change returns true.
     */
    public boolean scaleChanged() {
        if (this.scaler.getScaleWidth() == this.lastWidth && this.scaler.getScaleHeight() == this.lastHeight) {
            return false;
        }
        this.lastWidth = this.scaler.getScaleWidth();
        this.lastHeight = this.scaler.getScaleHeight();
        return true;
    }

    /**
     * Synchronized with paintTo. Stretches the screen-sized top-left region of source to the
     * display size with bilinear filtering, then colour-maps the scaled area; 1024 at 750 maps 768
     * columns.
     */
    private synchronized void drawScaled(BufferedImage source, BufferedImage target, Shape clip) {
        Graphics graphics = target.createGraphics();
        graphics.setClip(clip);
        ((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        int srcWidth = this.scaler.getScreenSize().width;
        int srcHeight = this.scaler.getScreenSize().height;
        if (srcWidth == 0) {
            srcWidth = this.scaler.getScreenSize().width;
        }
        if (srcHeight == 0) {
            srcHeight = this.scaler.getScreenSize().height;
        }
        graphics.drawImage(source, 0, 0, this.scaler.getDisplaySize().width, this.scaler.getDisplaySize().height, 0, 0, srcWidth, srcHeight, null);
        graphics.dispose();
        if (this.refreshNeeded && this.mapsModified) {
            int left = 0;
            int top = 0;
            int width = this.scaler.getScreenSize().width * this.scaler.getScaleWidth() / 1000;
            int height = this.scaler.getScreenSize().height * this.scaler.getScaleHeight() / 1000;
            this.applyColorMap(target, left, top, width, height);
        }
    }

    /**
     * Maps pixels in place. A row whose end would pass the array is skipped. Pixel 0x336699
     * becomes redMap[51], greenMap[102], blueMap[153].
     */
    private void applyColorMap(BufferedImage image, int left, int top, int width, int height) {
        int[] src;
        int[] pixelData = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int imgWidth = image.getWidth();
        int[] dest = src = pixelData;
        for (int y = 0; y < height; ++y) {
            int index = left + (top + y) * imgWidth;
            if (index + width > dest.length) continue;
            for (int x = 0; x < width; ++x) {
                int pixel = src[x + index];
                dest[index + x] = this.redMap[pixel >> 16 & 0xFF] << 16 | this.greenMap[pixel >> 8 & 0xFF] << 8 | this.blueMap[pixel & 0xFF];
            }
        }
    }

    public int addDirtyRect(Rectangle dirty, boolean immediate) {
        return this.addDirtyRegion(dirty.x, dirty.y, dirty.width, dirty.height, immediate);
    }

    /**
     * Accumulates a union of non-empty regions and flushes it only when immediate and a panel is
     * set. count is never changed, so 0 is always returned.
     */
    public int addDirtyRegion(int x, int y, int width, int height, boolean immediate) {
        Rectangle newRect = new Rectangle(x, y, width, height);
        int count = 0;
        if (width > 0 && height > 0) {
            if (this.unionRect == null) {
                this.unionRect = newRect;
            } else {
                this.unionRect = this.unionRect.union(newRect);
            }
        }
        if (this.panel != null && immediate && this.unionRect != null) {
            // convert the accumulated region to display coordinates (scale is per mille)
            if (this.scaler.getScaleWidth() != 1000) {
                this.unionRect.x = this.unionRect.x * this.scaler.getScaleWidth() / 1000;
                // At 750, x 100 and width 50 become x 75 and width 37 + 16 = 53. The 16 pixels of
                // slack cover columns lost to truncation.
                this.unionRect.width = this.unionRect.width * this.scaler.getScaleWidth() / 1000 + 16;
            }
            if (this.scaler.getScaleHeight() != 1000) {
                this.unionRect.y = this.unionRect.y * this.scaler.getScaleHeight() / 1000;
                this.unionRect.height = this.unionRect.height * this.scaler.getScaleHeight() / 1000 + 16;
            }
            this.updateQueue.scheduleRepaint(this.unionRect);
            // Reset so the next region starts a fresh union.
            this.unionRect = null;
        }
        return count;
    }

    public void refresh() {
        if (this.needsRefresh()) {
            this.drawScaled(this.displayImage, this.workImage, null);
        }
    }

    public synchronized void paintTo(Graphics g, Point offset) {
        BufferedImage source = this.displayImage;
        boolean needsRefresh = this.needsRefresh();
        Shape origClip = g.getClip();
        boolean clipChanged = false;
        // Short-circuit: scaleChanged is evaluated, and its factors recorded, only when the first
        // operand is false.
        if (needsRefresh && !this.wasDirty || this.scaleChanged()) {
            this.drawScaled(this.displayImage, this.workImage, origClip);
            source = this.workImage;
            // A full-display clip is used when a refresh begins or the scale changes; later
            // refreshes keep the caller's clip.
            g.setClip(0, 0, this.scaler.getDisplaySize().width, this.scaler.getDisplaySize().height);
            clipChanged = true;
        } else if (needsRefresh) {
            this.drawScaled(this.displayImage, this.workImage, origClip);
            source = this.workImage;
        }
        // Remembers this frame's state so the full-clip redraw happens only on the transition into
        // refresh.
        this.wasDirty = needsRefresh;
        // With a scroll offset, the exposed strips are filled black before the shifted image is
        // drawn.
        if (offset.x != 0 || offset.y != 0) {
            g.setColor(Color.black);
            if (g instanceof Graphics2D) {
                ((Graphics2D) g).setBackground(Color.black);
            }
            int fillX = 0;
            int fillY = 0;
            int absX = Math.abs(offset.x);
            int absY = Math.abs(offset.y);
            if (offset.x > 0) {
                fillX = this.scaler.getDisplaySize().width + offset.x;
                g.fillRect(fillX, fillY, Math.abs(offset.x), this.scaler.getDisplaySize().height);
            } else if (offset.x < 0) {
                fillX = 0;
                g.fillRect(fillX, fillY, Math.abs(offset.x), this.scaler.getDisplaySize().height);
            }
            if (offset.y > 0) {
                fillY = this.scaler.getDisplaySize().height - offset.y;
                absY = Math.abs(offset.y);
                g.fillRect(fillX, fillY, this.scaler.getDisplaySize().width, absY);
            } else if (offset.y < 0) {
                fillY = 0;
                absY = Math.abs(offset.y);
                g.fillRect(fillX, fillY, this.scaler.getDisplaySize().width, absY);
            }
        }
        g.drawImage(source, 0, 0, this.scaler.getDisplaySize().width, this.scaler.getDisplaySize().height, offset.x, offset.y, this.scaler.getDisplaySize().width + offset.x, this.scaler.getDisplaySize().height + offset.y, null);
        if (clipChanged) {
            g.setClip(origClip);
        }
    }

    public void repaintPanel() {
        this.panel.repaint();
    }

    public void clearBuffers() {
        ThreadUtil.clearImage(this.workImage);
        ThreadUtil.clearImage(this.pendingImage);
        this.repaintPanel();
    }

    @Override
    public void setCurve(char[] chars) {
        // chars must hold at least 256 entries or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(chars, 0, this.curveChars, 0, this.curveChars.length);
        this.rebuildMaps(this.redOffset, this.greenOffset, this.blueOffset, this.curveChars, this.brightnessTable);
    }

    @Override
    public void setUnusedCurve(char[] chars) {
    }

    @Override
    public void setOffsets(int r, int g, int b) {
        this.redOffset = r;
        this.greenOffset = g;
        this.blueOffset = b;
        this.rebuildMaps(this.redOffset, this.greenOffset, this.blueOffset, this.curveChars, this.brightnessTable);
    }

    // stretches or compresses levels around the midpoint 128
    private void buildBrightnessTable(int level) {
        int[] table = this.brightnessTable;
        // Level 32: 192 becomes 208 and 64 becomes 48. Above 64 the divisor is 50, so level 100
        // sends 192 to 320, clamped to 255. Negative levels are clamped at 128, so values never
        // cross the midpoint.
        int divisor = level > 64 ? 50 : 128;
        int i = 0;
        while (i < 256) {
            int value;
            if (i >= 128) {
                value = i + (i - 128) * level / divisor;
                if (level >= 0) {
                    table[i] = 255 > value ? value : 255;
                } else {
                    table[i] = 128 > value ? 128 : value;
                }
            } else {
                value = i - (128 - i) * level / divisor;
                if (level >= 0) {
                    table[i] = 0 > value ? 0 : value;
                } else {
                    table[i] = 128 > value ? value : 128;
                }
            }
            ++i;
        }
    }

    /**
     * Each map entry is brightness(curve low byte) plus the channel offset, clamped to 0..255;
     * offset +10 gives map[250] = 255. mapsModified is set when any entry differs from identity.
     */
    private void rebuildMaps(int r, int g, int b, char[] curveChars, int[] brightnessTable) {
        int n = r;
        int n2 = g;
        int n3 = b;
        this.mapsModified = false;
        int i = 0;
        while (i < 256) {
            this.redMap[i] = curveChars[i] & 0xFF;
            this.greenMap[i] = curveChars[i] & 0xFF;
            this.blueMap[i] = curveChars[i] & 0xFF;
            this.redMap[i] = brightnessTable[this.redMap[i]];
            this.greenMap[i] = brightnessTable[this.greenMap[i]];
            this.blueMap[i] = brightnessTable[this.blueMap[i]];
            int[] arrn = this.redMap;
            int n4 = i;
            arrn[n4] = arrn[n4] + n;
            if (this.redMap[i] > 255) {
                this.redMap[i] = 255;
            }
            if (this.redMap[i] < 0) {
                this.redMap[i] = 0;
            }
            arrn = this.greenMap;
            int n5 = i;
            arrn[n5] = arrn[n5] + n2;
            if (this.greenMap[i] > 255) {
                this.greenMap[i] = 255;
            }
            if (this.greenMap[i] < 0) {
                this.greenMap[i] = 0;
            }
            arrn = this.blueMap;
            int n6 = i;
            arrn[n6] = arrn[n6] + n3;
            if (this.blueMap[i] > 255) {
                this.blueMap[i] = 255;
            }
            if (this.blueMap[i] < 0) {
                this.blueMap[i] = 0;
            }
            if (!this.mapsModified && (this.redMap[i] != i || this.greenMap[i] != i || this.blueMap[i] != i)) {
                this.mapsModified = true;
            }
            ++i;
        }
        // Marks the whole image dirty; a repaint is scheduled only when a panel is set.
        this.addDirtyRegion(0, 0, 4096, 2300, true);
    }

    public void onResize() {
    }

    @Override
    public void setBrightness(int level) {
        this.buildBrightnessTable(level);
        this.rebuildMaps(this.redOffset, this.greenOffset, this.blueOffset, this.curveChars, this.brightnessTable);
    }
}
