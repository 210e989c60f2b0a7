package com.jalvoro.javaclient;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JScrollPane;

/**
 * Tracks the screen size, the display area and mode flags (1 stretched, 2 fitted, 4 scrollable).
 * It builds the lookup tables ScreenRenderer shares by reference.
 */
public class ScaleState {

    private Dimension screenSize;
    private Dimension viewSize;
    private Rectangle displayRect;
    private ClientConfig settings;
    private int flags;
    private int maxZoom = 100;

    ScreenRenderer renderer;
    /**
     * 6000 entries each; buildMaps writes indexes 0..width inclusive, so widths and heights up to
     * 5999 fit.
     */
    int[] scaleX = new int[6000];
    int[] scaleY = new int[6000];
    int[] unscaleX = new int[6000];
    int[] unscaleY = new int[6000];

    private boolean mapsDirty = true;
    private boolean ignoreFlags = false;

    int lastRectWidth = 0;
    int lastRectHeight = 0;
    int lastScreenWidth = 0;
    int lastScreenHeight = 0;
    // scale factors in per mille (1000 = unscaled)
    private int scaleWidthPerMille = 1000;
    private int scaleHeightPerMille = 1000;

    /**
     * Resets only the first 2000 entries to identity.
     */
    public void resetMaps() {
        int i = 0;
        while (i < 2000) {
            this.scaleX[i] = i;
            this.scaleY[i] = i;
            this.unscaleX[i] = i;
            this.unscaleY[i] = i;
            ++i;
        }
    }

    public void init(ClientConfig settings) {
        this.settings = settings;
        this.flags = 0;
        this.screenSize = new Dimension(0, 0);
        this.viewSize = new Dimension(0, 0);
        this.displayRect = new Rectangle(0, 0, 0, 0);
        // Assumes 1024x768 until setScreenSize is called.
        this.screenSize.width = 1024;
        this.screenSize.height = 768;
        this.resetMaps();
        this.mapsDirty = true;
    }

    public void setRenderer(ScreenRenderer renderer) {
        this.renderer = renderer;
    }

    public Dimension getScreenSize() {
        return this.screenSize;
    }

    public Dimension getDisplaySize() {
        return this.displayRect.getSize();
    }

    public void setScreenSize(int width, int height) {
        this.screenSize.width = width;
        this.screenSize.height = height;
    }

    public void layoutScroll(JScrollPane scrollPane, int width, int height) {
        this.viewSize.width = width;
        this.viewSize.height = height;
        if (this.isScrollable() || this.isFitted()) {
            // 21/31 are the NEVER scrollbar policies and 20/30 are AS_NEEDED.
            scrollPane.setVerticalScrollBarPolicy(21);
            scrollPane.setHorizontalScrollBarPolicy(31);
        } else {
            scrollPane.setVerticalScrollBarPolicy(20);
            scrollPane.setHorizontalScrollBarPolicy(30);
        }
        scrollPane.setBounds(0, 0, width, height);
        scrollPane.revalidate();
    }

    /**
     * A larger area centres the screen: width 1200 on a 1024 screen gives x = 88. updateScale runs
     * before the clamping below, so the scale uses the requested size.
     */
    public Rectangle fitDisplay(int width, int height) {
        this.displayRect.width = width;
        this.displayRect.height = height;
        this.updateScale();
        int x = 0;
        int y = 0;
        if (width > this.screenSize.width) {
            x = (width - this.screenSize.width) / 2;
        }
        if (height > this.screenSize.height) {
            y = (height - this.screenSize.height) / 2;
        }
        // Stretched clamps a larger size to the screen and, unless fitted, a smaller one too.
        // Fitted alone keeps a smaller size. Neither flag means exactly the screen size.
        if (this.isStretched()) {
            if (width > this.screenSize.width) {
                this.displayRect.width = this.screenSize.width;
            } else if (!this.isFitted()) {
                this.displayRect.width = this.screenSize.width;
            }
            if (height > this.screenSize.height) {
                this.displayRect.height = this.screenSize.height;
            } else if (!this.isFitted()) {
                this.displayRect.height = this.screenSize.height;
            }
        } else if (this.isFitted()) {
            if (width > this.screenSize.width) {
                this.displayRect.width = this.screenSize.width;
            }
            if (height > this.screenSize.height) {
                this.displayRect.height = this.screenSize.height;
            }
        } else {
            this.displayRect.width = this.screenSize.width;
            this.displayRect.height = this.screenSize.height;
        }
        this.displayRect.x = x;
        this.displayRect.y = y;
        return this.displayRect;
    }

    public boolean isStretched() {
        return this.hasFlag(1);
    }

    public void setStretched(boolean value) {
        this.setFlag(1, value);
        // Turning stretch on also turns on scrollable unless fitted; turning it off leaves
        // scrollable set.
        if (value && !this.isFitted()) {
            this.setFlag(4, value);
        }
    }

    public boolean isFitted() {
        return this.hasFlag(2);
    }

    public void setFitted(boolean value) {
        this.setFlag(2, value);
    }

    public boolean isScrollable() {
        return this.hasFlag(4);
    }

    public void setScrollable(boolean value) {
        this.setFlag(4, value);
    }

    void setFlag(int flag, boolean enabled) {
        if (enabled) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }
        // Every flag change marks the maps dirty.
        this.mapsDirty = true;
    }

    /**
     * Only fitted mode computes a scale. Maps are rebuilt only when a display or screen dimension
     * differs from the last one seen.
     */
    void updateScale() {
        if (!this.isFitted()) {
            return;
        }
        int oldScaleW = this.scaleWidthPerMille;
        int oldScaleH = this.scaleHeightPerMille;
        boolean needRebuild = false;
        this.mapsDirty = true;
        // Guards the width division below.
        if (this.screenSize.width == 0) {
            this.scaleWidthPerMille = 1000;
            this.scaleHeightPerMille = 1000;
            return;
        }
        if (this.lastRectWidth != this.displayRect.width || this.lastScreenWidth != this.screenSize.width) {
            this.lastRectWidth = this.displayRect.width;
            this.lastScreenWidth = this.screenSize.width;
            // Truncating per-mille scale: display 768 on screen 1024 gives 750. Results over 1000
            // are capped, so the screen is never enlarged, and 0 falls back to 1000.
            this.scaleWidthPerMille = this.lastRectWidth * 1000 / this.lastScreenWidth;
            if (this.scaleWidthPerMille > 1000) {
                this.scaleWidthPerMille = 1000;
            }
            if (this.scaleWidthPerMille == 0) {
                this.scaleWidthPerMille = 1000;
            }
            needRebuild = true;
        }
        if (this.lastRectHeight != this.displayRect.height || this.lastScreenHeight != this.screenSize.height) {
            this.lastRectHeight = this.displayRect.height;
            this.lastScreenHeight = this.screenSize.height;
            this.scaleHeightPerMille = this.lastRectHeight * 1000 / this.lastScreenHeight;
            if (this.scaleHeightPerMille > 1000 || this.scaleHeightPerMille == 0) {
                this.scaleHeightPerMille = 1000;
            }
            needRebuild = true;
        }
        if (needRebuild) {
            this.buildMaps(this.lastRectWidth, this.lastRectHeight, this.lastScreenWidth, this.lastScreenHeight);
        }
    }

    public int getScaleWidth() {
        // Outside fitted mode the stored factors are ignored and 1000 is reported.
        return this.isFitted() ? this.scaleWidthPerMille : 1000;
    }

    public int getScaleHeight() {
        return this.isFitted() ? this.scaleHeightPerMille : 1000;
    }

    /**
     * scaleX/scaleY map display positions to screen positions and unscaleX/unscaleY the reverse.
     * At 500: scaleX[100] = 200 and unscaleX[200] = 100.
     */
    void buildMaps(int rectWidth, int rectHeight, int screenWidth, int screenHeight) {
        int scaleW = this.scaleWidthPerMille;
        int scaleH = this.scaleHeightPerMille;
        int i = 0;
        while (i < rectWidth + 1) {
            this.scaleX[i] = i * 1000 / scaleW;
            ++i;
        }
        i = 0;
        while (i < rectHeight + 1) {
            this.scaleY[i] = i * 1000 / scaleH;
            ++i;
        }
        i = 0;
        while (i < screenWidth + 1) {
            this.unscaleX[i] = i * scaleW / 1000;
            ++i;
        }
        i = 0;
        while (i < screenHeight + 1) {
            this.unscaleY[i] = i * scaleH / 1000;
            ++i;
        }
    }

    boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }
}
