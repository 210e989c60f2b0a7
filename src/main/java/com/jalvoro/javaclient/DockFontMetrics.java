package com.jalvoro.javaclient;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * Font metrics for the dock label font.
 * The class keeps a back-reference to the owning dock panel.
 */
class DockFontMetrics
    extends FontMetrics
{
    final DockPanel dock; // Back-reference to the dock panel

    DockFontMetrics(DockPanel dock, Font font)
    {
        // FontMetrics has a protected constructor, so it is built through this subclass.
        super(font);
        this.dock = dock;
    }
}
