/*
 * Keeps an off-screen RGB image that is painted onto the panel, and optionally blended by an
 * opacity value. The image is only resized once one exists: ensureImage(true) creates a 1x1
 * placeholder so that the next setBounds call allocates one at the panel's real size. addNotify
 * and removeNotify record whether the panel is currently attached to a window.
 */
package com.jalvoro.javaclient;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class ImagePanel extends JPanel
{
    BufferedImage image;
    Graphics2D graphics;
    float opacity = 1.0f;
    int variant;
    boolean addedToWindow = false;

    ImagePanel(int viewerVariant)
    {
        variant = viewerVariant;
        image = null;
    }
    
    void ensureImage(boolean reqAlloc)
    {
        // With reqAlloc false nothing is created, so setBounds never allocates and paintComponent
        // draws nothing.
        if (reqAlloc)
        {
            // Create a 1x1 image so that later resizes allocate the real one
            allocateImage(1, 1);
        }
    }
    
    void allocateImage(int width, int height)
    {
        // Replaces both image and graphics, so earlier pixels are lost; TYPE_INT_RGB carries no
        // alpha channel of its own.
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        graphics = (Graphics2D) image.getGraphics();
    }
    
    public void clearImage()
    {
        if (graphics != null)
        {
            graphics.setColor(Color.BLACK);
            graphics.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    public void setBounds(int x, int y, int width, int height)
    {
    	super.setBounds(x, y, width, height);
        
        // Reallocates only if an image already exists, both sizes are positive and the size
        // changed: 800x600 to 1024x768 reallocates, while an unchanged size keeps the content.
        if (image != null && width > 0 && height > 0
                && (width != image.getWidth() || height != image.getHeight()))
        {
        	allocateImage(width, height);
        }
    }

    public BufferedImage getImage()
    {
        return image;
    }
    
    void setOpacity(float value)
    {
        opacity = value;
    }
    
    @Override
    protected void paintComponent(Graphics g)
    {
        if (getImage() != null)
        {
            // At 1.0 the default composite is kept; any other value sets SRC_OVER at that alpha on
            // the given Graphics before drawing.
            if (opacity != 1.0)
            {
            	AlphaComposite alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity);
            	((Graphics2D) g).setComposite(alphaComposite);
            }
            g.drawImage(getImage(), 0, 0, null);
        }
    }
    
    @Override
    public void addNotify()
    {
        super.addNotify();
        addedToWindow = true;
    }

    @Override
    public void removeNotify()
    {
        super.removeNotify();
        addedToWindow = false;
    }

    boolean isAddedToWindow()
    {
        return addedToWindow;
    }
}
