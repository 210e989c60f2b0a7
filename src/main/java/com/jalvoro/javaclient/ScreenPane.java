package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JLayeredPane;

/**
 * Layered pane that hosts the view panel on a black background.
 */
public class ScreenPane extends JLayeredPane
{
    private ViewPanel view;
    ViewRenderer session;
    ViewerWindow controller;
    /**
     * Initialize this screen pane.
     * @param session The associated session.
     */
    ScreenPane(ViewRenderer session, final ViewerWindow controller)
    {
        this.controller = controller;
        this.session = session;
        this.setOpaque(true);
        view= new ViewPanel(this.session);
        view.setSize(400,400);
        view.setPreferredSize(new Dimension(640,480));
        view.setOpaque(true);
        view.setVisible(true);
        this.add(view, JLayeredPane.DEFAULT_LAYER);
    }

    public void setViewBounds(Rectangle r)
    {
        view.setLocation(r.getLocation());
        view.setSize(r.getSize());
        view.setPreferredSize(r.getSize());
        super.setSize(r.getSize());
        super.setPreferredSize(r.getSize());
    }
    /**
     * Get the view component that is added to this layered pane in {@link #ScreenPane(ViewRenderer, ViewerWindow)}.
     * @return The instance of that view.
     */
    public ViewPanel getView()
    {
        return this.view;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        g.setColor(Color.black);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        super.paintComponent(g);
    }
}
