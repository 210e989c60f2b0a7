package com.jalvoro.javaclient;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JScrollPane;

/**
 * Tracks source and view sizes and the scaling maps between them.
 */
public class ScaleState
{

    /** The source size. */
    private Dimension sourceSize;  // remote server's desktop dimension
    private Dimension viewSize;    // display dimension
    private Rectangle viewRect;    // display rectangle <X,Y, width, height>

    /** The settings. */
    private ClientSettings settings;

    /** The flags. */
    private int flags;

    /** The default zoom. */
    private int defaultZoom = 100;

    /**
     * Ref to client renderer which will use scaling values for pixel
     * calculations
     */
    ViewRenderer renderer;

    /** Index maps, rebuilt on updateScale() */
    int xMap[] = new int[2000];

    /** The y map. */
    int yMap[] = new int[2000];

    /** The x inv map. */
    int xInvMap[] = new int[2000];

    /** The y inv map. */
    int yInvMap[] = new int[2000];

    /** The dirty. */
    private boolean dirty = true;

    /** The locked. */
    private boolean locked = false;

    /** The last view and source sizes used to build the maps. */
    int lastViewW, lastViewH, lastSourceW, lastSourceH;

    /** The scale x and y, in thousandths. */
    private int scaleX = 1000, scaleY = 1000;

    /**
     * Reset maps.
     */
    public void resetMaps()
    {
        for (int i = 0; i < 2000; ++i)
            xMap[i] = yMap[i] = xInvMap[i] = yInvMap[i] = i;
    }

    /**
     * Initializes the sizes and maps.
     *
     * @param settings the settings
     */
    public void init(ClientSettings settings)
    {
        this.settings = settings;

        flags = 0;
        sourceSize = new Dimension(0, 0);
        viewSize = new Dimension(0, 0);
        viewRect = new Rectangle(0, 0, 0, 0);
        sourceSize.width = 1024;
        sourceSize.height = 768;

        resetMaps();
        dirty = true;
    }

    public void setRenderer(ViewRenderer renderer)
    {
        this.renderer = renderer;
    }

    /**
     * Gets the source size.
     *
     * @return the source size
     */
    public Dimension getSourceSize()
    {
        return sourceSize;
    }

    /**
     * Gets the view size.
     *
     * @return the view size
     */
    public Dimension getViewSize()
    {
        return viewRect.getSize();
    }

    /**
     * Sets the source size.
     *
     * @param wd the width
     * @param he the height
     */
    public void setSourceSize(int wd, int he)
    {
        sourceSize.width = wd;
        sourceSize.height = he;
    }

    /**
     * Sets the view size and the scroll bar policy of the pane.
     *
     * @param scp the scroll pane
     * @param wd the width
     * @param he the height
     */
    public void layoutScroll(JScrollPane scp, int wd, int he)
    {
        viewSize.width = wd;
        viewSize.height = he;
        if (isScrollable() || isZoomed())
        {
            scp.setVerticalScrollBarPolicy(
                    javax.swing.JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            scp.setHorizontalScrollBarPolicy(
                    javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        }
        else
        {
            scp.setVerticalScrollBarPolicy(
                    javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            scp.setHorizontalScrollBarPolicy(
                    javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        }
        scp.setBounds(0, 0, wd, he);
        scp.revalidate();
    }

    /**
     * Fit view with given rectangle. It is the minimum of the visible area or
     * the remote screen dimension
     *
     * @param wd the width
     * @param he the height
     * @return the rectangle
     */
    public Rectangle fitView(int wd, int he)
    {
        int x = 0;
        int y = 0;
        viewRect.width = wd;
        viewRect.height = he;
        updateScale();

        // center the image if it is smaller than view window
        if (wd > sourceSize.width)
            x = (int) ((wd - sourceSize.width) / 2);
        if (he > sourceSize.height)
            y = (int) ((he - sourceSize.height) / 2);

        if (isStretched())
        {
            if (wd > sourceSize.width)
            {
                viewRect.width = sourceSize.width;
            }
            else if (!isZoomed())
            {
                viewRect.width = sourceSize.width;
            }

            if (he > sourceSize.height)
            {
                viewRect.height = sourceSize.height;
            }
            else if (!isZoomed())
            {
                viewRect.height = sourceSize.height;
            }
        }
        else if (isZoomed())
        {
            // can't scale beyond the device resolution
            if (wd > sourceSize.width)
            {
                viewRect.width = sourceSize.width;
            }

            if (he > sourceSize.height)
            {
                viewRect.height = sourceSize.height;
            }
        }
        else
        {
            viewRect.width = sourceSize.width;
            viewRect.height = sourceSize.height;
        }

        viewRect.x = x;
        viewRect.y = y;
        return viewRect;
    }

    /**
     * Checks if is stretched.
     *
     * @return true, if is stretched
     */
    public boolean isStretched()
    {
        return hasFlag(1);
    }

    /**
     * Sets the stretched.
     *
     * @param value the new stretched
     */
    public void setStretched(boolean value)
    {
        setFlag(1, value);
        if (value && !isZoomed())
            setFlag(4, value);
    }

    /**
     * Checks if is zoomed.
     *
     * @return true, if is zoomed
     */
    public boolean isZoomed()
    {
        return hasFlag(2);
    }

    /**
     * Sets the zoomed.
     *
     * @param value the new zoomed
     */
    public void setZoomed(boolean value)
    {
        setFlag(2, value);
    }

    /**
     * Checks if is scrollable.
     *
     * @return true, if is scrollable
     */
    public boolean isScrollable()
    {
        return hasFlag(4);
    }

    /**
     * Sets the scrollable.
     *
     * @param value the new scrollable
     */
    public void setScrollable(boolean value)
    {
        setFlag(4, value);
    }

    /**
     * Sets the flag.
     *
     * @param flag the flag
     * @param value the value
     */
    void setFlag(int flag, boolean value)
    {
        if (value)
            flags |= flag;
        else
            flags &= ~flag;
        dirty = true;
    }

    /**
     * Update scale ratio
     */
    void updateScale()
    {
        if (!isZoomed())
            return;
        int xscale = scaleX, yscale = scaleY;
        boolean lock = false;
        dirty = true;
        if (this.sourceSize.width == 0)
        {
            xscale = scaleX = 1000;
            yscale = scaleY = 1000;
        }
        else
        {
            // update only if made changes
            if (lastViewW != viewRect.width || lastSourceW != sourceSize.width)
            {
                lock = true;
                lastViewW = viewRect.width;
                lastSourceW = sourceSize.width;
                // ratio in thousandths
                xscale = scaleX = (lastViewW * 1000) / lastSourceW;
                if (scaleX > 1000)
                    xscale = scaleX = 1000;
                // Don't allow zero value
                if (scaleX == 0)
                    xscale = scaleX = 1000;
            }

            if (lastViewH != viewRect.height || lastSourceH != sourceSize.height)
            {
                lock = true;
                lastViewH = viewRect.height;
                lastSourceH = sourceSize.height;
                yscale = scaleY = (lastViewH * 1000) / lastSourceH;
                if (scaleY > 1000 || scaleY == 0)
                    yscale = scaleY = 1000;
            }
        }

        if (lock)
            buildIndexMaps(lastViewW, lastViewH, lastSourceW, lastSourceH);
    }

    /**
     * Gets the scale x.
     *
     * @return the scale x
     */
    public int getScaleX()
    {
        if (!isZoomed())
            return 1000;
        return scaleX;
    }

    /**
     * Gets the scale y.
     *
     * @return the scale y
     */
    public int getScaleY()
    {
        if (!isZoomed())
            return 1000;
        return scaleY;
    }

    /**
     * Builds the index maps.
     *
     * @param vw the view width
     * @param vh the view height
     * @param sw the source width
     * @param sh the source height
     */
    void buildIndexMaps(int vw, int vh, int sw, int sh)
    {
        int xscale = scaleX, yscale = scaleY;
        if (xMap.length < vw + 1)
            xMap = new int[vw + 1];
        if (yMap.length < vh + 1)
            yMap = new int[vh + 1];
        if (xInvMap.length < sw + 1)
            xInvMap = new int[sw + 1];
        if (yInvMap.length < sh + 1)
            yInvMap = new int[sh + 1];
        for (int i = 0; i < vw + 1; ++i)
            xMap[i] = (i * 1000) / xscale;
        for (int j = 0; j < vh + 1; ++j)
            yMap[j] = (j * 1000) / yscale;
        for (int i = 0; i < sw + 1; ++i)
            xInvMap[i] = (i * xscale) / 1000;
        for (int j = 0; j < sh + 1; ++j)
            yInvMap[j] = (j * yscale) / 1000;
    }

    /**
     * Checks for flag.
     *
     * @param flag the flag
     * @return true, if successful
     */
    boolean hasFlag(int flag)
    {
        return ((flags & flag) != 0);
    }
}
