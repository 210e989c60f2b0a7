/*
 * Paints a remote screen by handing the Graphics and the current offset to the renderer, then
 * syncing the toolkit so drawing is flushed; setOffset changes the shared Point in place.
 */
package com.jalvoro.javaclient;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JPanel;

/**
 * Swing canvas that delegates remote-screen painting to a ViewRenderer.
 */
public class ViewPanel
    extends JPanel
{
    ViewRenderer renderer;
    Point        offset;
    
    public ViewPanel(ViewRenderer renderer)
    {
        this.renderer = renderer;
        offset = new Point(0, 0);
    }
    
    public void setOffset(int x, int y)
    {
        offset.x = x;
        offset.y = y;
    }

    public Point getOffset()
    {
        return offset;
    }

    protected void paintComponent(Graphics g)
    {
        renderer.paintTo(g, offset);
        Toolkit.getDefaultToolkit().sync();
    }
}
