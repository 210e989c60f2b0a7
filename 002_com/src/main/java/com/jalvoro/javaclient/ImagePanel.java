/*
 * Panel that hands all painting to a ScreenRenderer at a shared, mutable offset point.
 */
package com.jalvoro.javaclient;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class ImagePanel extends JPanel
{
	public ImagePanel(ScreenRenderer renderer)
	{
		renderer_ = renderer;
		offset_ = new Point(0, 0);
	}

    /**
     * Disposes the held Graphics2D and drops the image reference. After this, refresh passes a
     * null graphics_ to the renderer.
     */
    void reset()
    {
        ready_ = false;
        if (graphics_ != null)
            graphics_.dispose();
        image_ = null;
        graphics_ = null;
    }

	public void setOffset(int x, int y)
	{
		offset_.x = x;
		offset_.y = y;
	}
	
	/**
	 * Returns the field itself, so changing the returned Point moves what is painted next.
	 */
	public Point getOffset()
	{
		return offset_;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
        renderer_.paintTo(g, offset_);
	}

	/**
	 * Paints into graphics_, then schedules a normal repaint, which paints through paintComponent
	 * again.
	 */
	public void refresh()
	{
		renderer_.paintTo(graphics_, offset_);
        repaint();
	}

    Point offset_;
    ScreenRenderer renderer_;
    BufferedImage image_;
    Graphics2D graphics_;
    boolean ready_;	
}
