package com.jalvoro.javaclient;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

// Scales the captured frame into the view and applies the colour maps.
public class ViewRenderer implements ColorAdjustable
{
    private BufferedImage currentImage;
    private BufferedImage scaledImage;
    private BufferedImage baseImage;
    private BufferedImage prevImage;
    private BufferedImage backImage; // multi-core back buffer
    int[] scaledPixels = null;
    int[] framePixels = null;
    int[] xMap;
    int[] yMap;
    int[] xInvMap;
    int[] yInvMap;
    private char[] gammaTable;
    int[] levelCurve = new int[256];
    private int redLevel, blueLevel, greenLevel;
    private int[] redMap, greenMap, blueMap;

    ClientSettings settings;
    ViewPanel component;

    private boolean adjusted;
    private boolean dirty;
    ScaleState scaleState;
    long lastSampleTime = 0;
    public ViewRenderer()
    {
        adjusted = false;
        dirty = true;
        blueLevel = greenLevel = redLevel = 0;
        redMap = new int[256];
        greenMap = new int[256];
        blueMap = new int[256];
        for (int i = 0; i < 256; ++i)
            blueMap[i] = greenMap[i] = redMap[i] = i;
        gammaTable = new char[256];
        currentImage = null;
        scaledImage = null;
        scaledPixels = null;
        framePixels = null;
    }

    public void initialize(ScaleState scaleState, ClientSettings settings)
    {
        this.scaleState = scaleState;
        this.settings = settings;

        scaledImage = new BufferedImage(1920, 1210, BufferedImage.TYPE_INT_RGB);
        prevImage = null;
        lastSampleTime = 0;
        sampling = false;
        scaledPixels = ((DataBufferInt) scaledImage.getRaster().getDataBuffer()).getData();
        currentImage = new BufferedImage(1920, 1210, BufferedImage.TYPE_INT_RGB);
        if (AppContext.isMultiCore())
            backImage = new BufferedImage(1920, 1210, BufferedImage.TYPE_INT_RGB);
        framePixels = ((DataBufferInt) currentImage.getRaster().getDataBuffer()).getData();
        baseImage = currentImage;

        redLevel = this.settings.getRedGain();
        greenLevel = this.settings.getGreenGain();
        blueLevel = this.settings.getBlueGain();

        // Gamma curve
        int[][][] laststore = this.settings.getPointTable();
        CurvePanel panel = new CurvePanel();
        panel.setPoints(0, laststore[this.settings.getCurveIndex()]);
        panel.setMaxLevel(255);
        panel.setRange(256, 256);
        onTableChanged(panel.getModel().getTable(0));
        setContrast(this.settings.getContrastLevel());

        AppUtils.clearImage(scaledImage);

        // Cache references to the scale maps
        xMap = this.scaleState.xMap;
        yMap = this.scaleState.yMap;
        xInvMap = this.scaleState.xInvMap;
        yInvMap = this.scaleState.yInvMap;
        lastWidth = 1000;
        lastHeight = 1000;
    }

    private final int SAMPLE_INTERVAL_MS = 300;
    private boolean sampling = false;

    void setSampling(boolean v) { sampling = v; }

    public void swapBuffers()
    {
        currentImage = baseImage;
        AppUtils.clearImage(scaledImage);
        AppUtils.clearImage(currentImage);
        dirty = true;
    }

    public void setComponent(ViewPanel panel)
    {
        component = panel;
    }

    public BufferedImage getImage()
    {
        return currentImage;
    }

    public void setImage(BufferedImage image, boolean dirty)
    {
        this.dirty = dirty;
        currentImage = image;
        scaleInto(currentImage, scaledImage);
    }

    public boolean isZoomed()
    {
        if (scaleState.getScaleX() == 1000 && scaleState.getScaleY() == 1000)
            return false;
        else
            return true;
    }

    public boolean needsUpdate()
    {
        if (scaleState.getScaleX() == 1000
            && scaleState.getScaleY() == 1000
            && (dirty == false || adjusted == false))
            return false;
        else
            return true;
    }

    int lastWidth, lastHeight;

    public boolean scaleChanged()
    {
        if (scaleState.getScaleX() == lastWidth && scaleState.getScaleY() == lastHeight)
            return false;
        else
        {
            lastWidth = scaleState.getScaleX();
            lastHeight = scaleState.getScaleY();
            return true;
        }
    }

    private synchronized void scaleInto(BufferedImage capture, BufferedImage scaled)
    {
        int w = scaleState.getSourceSize().width;
        int h = scaleState.getSourceSize().height;
        if (w == 0)
            w = scaleState.getSourceSize().width;
        if (h == 0)
            h = scaleState.getSourceSize().height;
        int sw = scaleState.getViewSize().width;
        int dh = scaleState.getViewSize().height;

        Graphics g2 = scaled.createGraphics();
        ((Graphics2D) g2).setRenderingHint(
            RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(capture, 0, 0, sw, dh, 0, 0, w, h, null);
        g2.dispose();

        if (dirty && adjusted)
        {
            int lx = 0;
            int ly = 0;
            int lw = scaleState.getSourceSize().width;
            int lh = scaleState.getSourceSize().height;
            lw = (lw * scaleState.getScaleX()) / 1000;
            lh = (lh * scaleState.getScaleY()) / 1000;
            applyColorMap(scaled, lx, ly, lw, lh);
        }
    }

    private final Rectangle scaleRegion(BufferedImage capture, BufferedImage scaled,
        int x, int y, int width, int height)
    {
        int x2 = (x + width);
        int y2 = (y + height);
        int sx = xInvMap[x];
        int sx2 = xInvMap[x2];
        int sy = yInvMap[y];
        int sy2 = yInvMap[y2];
        boolean hasChanges = true;
        if (sx == x && sx2 == x2 && sy == y && sy2 == y2)
        {
            scaled.createGraphics().drawImage(
                capture, sx, sy, sx2, sy2, sx, sy, sx2, sy2, null);
            hasChanges = false;
        }
        else
        {
            int[] line1 = ((DataBufferInt) scaled.getRaster().getDataBuffer())
                .getData(); // destination
            int[] line2 = ((DataBufferInt) capture.getRaster().getDataBuffer())
                .getData(); // source
            int width1 = scaled.getWidth();
            int width2 = capture.getWidth();
            if (sy2 > 1200)
                sy2 = 1200;

            int lineOffset = (width1 * sy2);
            int by = sy2 - sy;
            int bx = sx2 - sx;
            // Reuse or grow row buffer
            if (rowBuffer.length < bx + 2)
                rowBuffer = new int[bx + 2];
            System.arraycopy(xMap, sx, rowBuffer, 0, bx + 2);
            int maph = yMap[sy2 + 1];
            for (int i = by; i >= 0; --i)
            {
                int idx = i + sy;
                int mapl = maph;
                maph = yMap[idx];
                for (int j = bx; j >= 0; --j)
                    line1[(lineOffset + j + sx)] = averagePixel(rowBuffer[j], rowBuffer[j + 1], maph, mapl, line2, width2);
                lineOffset -= width1;
            }
        }

        if (dirty && adjusted)
            applyColorMap(scaled, sx, sy, sx2 - sx + (hasChanges ? 1 : 0), sy2 - sy + (hasChanges ? 1 : 0));

        // Reuse dirty rect (caller must copy if held)
        dirtyRect.setBounds(sx, sy, sx2 - sx + 1, sy2 - sy + 1);
        return dirtyRect;
    }

    private void applyColorMap(BufferedImage target, int x, int y, int width, int height)
    {
        int[] line = ((DataBufferInt) target.getRaster().getDataBuffer()).getData();
        int lineOffset;
        int width1 = target.getWidth();

        int[] newline = line;

        for (int i = 0; i < height; i++)
        {
            lineOffset = x + (y + i) * width1;
            if (lineOffset + width > newline.length)
                continue;

            for (int j = 0; j < width; j++)
            {
                int ctmp = line[j + lineOffset];
                newline[lineOffset+j] =
                    (redMap[(ctmp >> 16) & 0xFF] << 16)
                    | (greenMap[(ctmp >> 8) & 0xFF] << 8)
                    | (blueMap[ctmp & 0xFF]);
            }
        }
    }

    private final int averagePixel(int x1, int x2, int y1, int y2, int[] line1, int width1)
    {
        int r = 0;
        int g = 0;
        int b = 0;
        int width2 = x2 - x1;
        int width3 = width2;
        int lineOffset = x1 + y1 * width1;
        int height = y2 - y1;
        int sum = 0;
        int stride = width1 - width2;

        for (int i = height; i > 0; --i)
        {
            int wc = width3;
            int max = line1.length;
            if (lineOffset + width3 > max)
                wc = max - lineOffset;
            for (int j = width3; j > 0; --j)
            {
                int p = line1[lineOffset];
                r += ((p >> 16) & 0xFF);
                g += ((p >> 8) & 0xFF);
                b += (p & 0xFF);
                ++lineOffset;
                ++sum;
            }
            lineOffset += stride;
        }

        if (sum == 0)
            return 0;
        if (sum != 1)
        {
            if (sum == 2)
            {
                r >>= 1;
                g >>= 1;
                b >>= 1;
            }
            else if (sum == 4)
            {
                r >>= 2;
                g >>= 2;
                b >>= 2;
            }
            else
            {
                r /= sum;
                g /= sum;
                b /= sum;
            }
        }

        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    // Pre-allocated row index buffer, reused across frames
    int[] rowBuffer = new int[32];

    boolean pendingSwap = false;

    public int sampleRect(Rectangle r, boolean refresh)
    {
        return sampleArea(r.x, r.y, r.width, r.height, refresh);
    }

    public int sampleArea(int x, int y, int w, int h, boolean refresh)
    {
        Rectangle dirty = null;
        int res = 0;
        if (needsUpdate())
        {
            if (AppContext.isMultiCore())
            {
                // Multi-core: copy to backImage, swap at paint time
                if (h > 256)
                {
                    int[] srcPixels = ((DataBufferInt) currentImage.getRaster().getDataBuffer()).getData();
                    int[] dstPixels = ((DataBufferInt) backImage.getRaster().getDataBuffer()).getData();
                    System.arraycopy(srcPixels, 0, dstPixels, 0, dstPixels.length);
                    pendingSwap = true;
                }
                else if (w < 1 || h < 1)
                {
                    dirty = null;
                }
                else
                {
                    dirty = scaleRegion(currentImage, scaledImage, x, y, w, h);
                }
            }
            else
            {
                // Single-core: render in place
                if (h > 256)
                    scaleInto(currentImage, scaledImage);
                else if (w < 1 || h < 1)
                    dirty = null;
                else
                    dirty = scaleRegion(currentImage, scaledImage, x, y, w, h);
            }
        }

        if (component != null)
        {
            if (w == 0 && refresh || h > 256)
            {
                repaintAll();
            }
            else if (refresh)
            {
                if (dirty == null)
                    repaintRegion(x, y, w, h);
                else
                    repaintRegion(dirty.x, dirty.y, dirty.width, dirty.height);
            }
        }

        if (sampling && !LayerManager.getInstance().isNoSdShown())
        {
            if (lastSampleTime == 0)
            {
                prevImage = new BufferedImage(1920, 1210, BufferedImage.TYPE_INT_RGB);
                scaleInto(getImage(), prevImage);
                lastSampleTime = System.currentTimeMillis();
            }
            else if (System.currentTimeMillis() - lastSampleTime > SAMPLE_INTERVAL_MS)
            {
                int diff = countChangedPixels(getImage(), prevImage);
                int pct = (diff * 100) / (scaleState.getSourceSize().width * scaleState.getSourceSize().height);

                if (pct >= 25) res = 4;
                else if (pct >= 10) res = 8;
                else if (pct >= 5) res = 12;
                else if (pct >= 4) res = 16;
                else if (pct >= 3) res = 20;
                else if (pct >= 2) res = 24;
                else if (pct >= 1) res = 28;
                else res = 31;
                scaleInto(getImage(), prevImage);
                lastSampleTime = System.currentTimeMillis();
            }
        }

        return res;
    }

    int countChangedPixels(BufferedImage img1, BufferedImage img2)
    {
        int w = scaleState.getSourceSize().width;
        int h = scaleState.getSourceSize().height;
        int stride = img1.getWidth();
        if (w == 0 || h == 0)
            return 0;
        int x2, y2, line1, line2;
        int[] rgb1 = ((DataBufferInt) img1.getRaster().getDataBuffer()).getData();
        int[] rgb2 = ((DataBufferInt) img2.getRaster().getDataBuffer()).getData();
        int diffPixels = 0;
        for (y2 = h-1; y2 >= 0; --y2)
        {
            line1 = y2*stride;
            for (x2 = w-1; x2 >= 0; --x2)
            {
                int pix1 = line1+x2;
                int color1 = rgb1[pix1];
                int color2 = rgb2[pix1];

                // Don't require 100% color match
                if (
                    (Math.abs(((color1 >> 16) & 0xFF) - ((color2 >> 16) & 0xFF)) > 12) ||
                    (Math.abs(((color1 >> 8) & 0xFF) - ((color2 >> 8) & 0xFF)) > 12) ||
                    (Math.abs((color1 & 0xFF) - (color2 & 0xFF)) > 12))
                    diffPixels++;
            }
        }
        return diffPixels;
    }

    public void refresh()
    {
        if (needsUpdate())
            scaleInto(currentImage, scaledImage);
    }

    boolean fullRepaint = false;
    private boolean wasVisible = false;

    public synchronized void paintTo(Graphics g, Point origin)
    {
        BufferedImage slice = currentImage;
        boolean needsBaking = needsUpdate();
        Shape oldClip = g.getClip();
        boolean setClip = false;
        if (( (needsBaking && !wasVisible) || scaleChanged() || pendingSwap))
        {
            // Full repaint needed
            // Multi-core: scale from the back buffer filled by sampleArea
            BufferedImage src = currentImage;
            if (pendingSwap)
            {
                pendingSwap = false;
                src = backImage;
            }
            scaleInto(src, scaledImage);
            slice = scaledImage;
            g.setClip(0, 0, scaleState.getViewSize().width, scaleState.getViewSize().height);
            setClip = true;
        }
        else if (needsBaking)
        {
            slice = scaledImage;
        }
        wasVisible = needsBaking;
        g.drawImage(slice, 0, 0,
            scaleState.getViewSize().width, scaleState.getViewSize().height,
            origin.x, origin.y,
            scaleState.getViewSize().width + origin.x, scaleState.getViewSize().height + origin.y,
            null);
        if (setClip)
        {
            g.setClip(oldClip);
        }
    }

    public void repaintRegion(int x, int y, int width, int height)
    {
        component.repaint(x, y, width, height);
    }

    public void repaintAll()
    {
        component.repaint();
    }

    public void reset()
    {
        AppUtils.clearImage(scaledImage);
        AppUtils.clearImage(baseImage);
        repaintAll();
    }

    public void onTableChanged(char[] gammaTable)
    {
        System.arraycopy(gammaTable, 0, this.gammaTable, 0, this.gammaTable.length);
        rebuildMaps(redLevel, greenLevel, blueLevel, this.gammaTable, levelCurve);
    }

    public void onCoarseChanged(char[] palette) {}

    public void setLevels(int red, int green, int blue)
    {
        redLevel = red;
        greenLevel = green;
        blueLevel = blue;
        rebuildMaps(redLevel, greenLevel, blueLevel, gammaTable, levelCurve);
    }

    private void buildCurve(int contrast)
    {
        int[] curve = levelCurve;
        int divisor = contrast <= 64 ? 128 : 50;
        for (int i = 0; i < 256; ++i)
        {
            if (i >= 128)
            {
                int n = i + ((i - 128) * contrast) / divisor;
                if (contrast >= 0)
                    curve[i] = 255 > n ? n : 255;
                else
                    curve[i] = 128 > n ? 128 : n;
            }
            else
            {
                int n = i - ((128 - i) * contrast) / divisor;
                if (contrast >= 0)
                    curve[i] = 0 > n ? 0 : n;
                else
                    curve[i] = 128 > n ? n : 128;
            }
        }
    }

    private void rebuildMaps(
        int redLevel, int greenLevel, int blueLevel,
        char[] palette, int[] curve)
    {
        int rl = redLevel;
        int gl = greenLevel;
        int bl = blueLevel;
        adjusted = false;
        for (int i = 0; i < 256; ++i)
        {
            redMap[i] = palette[i] & 0xFF;
            greenMap[i] = palette[i] & 0xFF;
            blueMap[i] = palette[i] & 0xFF;
            redMap[i] = curve[redMap[i]];
            greenMap[i] = curve[greenMap[i]];
            blueMap[i] = curve[blueMap[i]];
            redMap[i] = redMap[i] + rl;
            if (redMap[i] > 255)
                redMap[i] = 255;
            if (redMap[i] < 0)
                redMap[i] = 0;
            greenMap[i] = greenMap[i] + gl;
            if (greenMap[i] > 255)
                greenMap[i] = 255;
            if (greenMap[i] < 0)
                greenMap[i] = 0;
            blueMap[i] = blueMap[i] + bl;
            if (blueMap[i] > 255)
                blueMap[i] = 255;
            if (blueMap[i] < 0)
                blueMap[i] = 0;
            if (adjusted == false)
                if (redMap[i] != i || greenMap[i] != i || blueMap[i] != i)
                    adjusted = true;
        }

        // Rescan the whole screen with the new maps.
        sampleArea(0, 0, 1920, 1200, true);
    }

    public void flush() {}

    public void setContrast(int contrast)
    {
        buildCurve(contrast);
        rebuildMaps(redLevel, greenLevel, blueLevel, gammaTable, levelCurve);
    }

    // Reused dirty rect — caller must copy if held past next call
    Rectangle dirtyRect = new Rectangle();
}
