/*
 * A Swing panel with a black line border that paints one image at its top-left corner. The image
 * is blended over the painted background using an adjustable opacity.
 */
package com.jalvoro.javaclient;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class AlphaImagePanel extends JPanel{
    Image image;
    /**
     * Opacity passed to the SRC_OVER composite; 1.0 draws the image fully opaque.
     */
    float alpha = 1.0f;
    AlphaComposite composite;
    
    public AlphaImagePanel(Image img){
        super();
        image =img;
        setBorder(BorderFactory.createLineBorder(Color.black));
    }
    
    @Override
    protected void paintComponent(Graphics g){
        
        // The background is painted first so the image is blended over it, and the composite is
        // rebuilt from the current alpha on each paint.
        Graphics2D g2d = (Graphics2D) g;
        
        // Paint the panel background
        super.paintComponent(g);
        
        // Draw the image with the current alpha
        composite = AlphaComposite.getInstance(
        AlphaComposite.SRC_OVER, alpha);
        g2d.setComposite(composite);
        g2d.drawImage( image, 0, 0, null);
        
    }
    
    /**
     * AlphaComposite.getInstance rejects values outside 0.0 to 1.0, so an out-of-range value fails
     * at the next paint, not here.
     */
    public void setAlpha(float a){
        alpha = a;
        this.updateUI();
    }
}
