package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JLayeredPane;

/**
 * screen layer pane for display remote screen
 */
public class ScreenLayerPane extends JLayeredPane {

    private ImagePanel screen;
    ScreenRenderer client;
    RemoteViewerFrame owner;

    /**
     * creates a new instance of ScreenLayerPane
     */

    ScreenLayerPane(ScreenRenderer client, RemoteViewerFrame owner) {

        this.owner = owner;
        this.client = client;

        this.setOpaque(true);

        // These sizes only hold until updateBounds supplies the real bounds.
        screen = new ImagePanel(this.client);
        screen.setSize(400, 400);
        screen.setPreferredSize(new Dimension(640, 480));
        screen.setOpaque(true);
        screen.setVisible(true);
        add(screen, DEFAULT_LAYER);
    }

    /**
     * Moves and resizes the screen panel to the rectangle and sizes this pane to match, so layout
     * sees one consistent preferred size.
     */
    public void updateBounds(Rectangle size) {
        screen.setLocation(size.getLocation());
        screen.setSize(size.getSize());
        screen.setPreferredSize(size.getSize());

        super.setSize(size.getSize());
        super.setPreferredSize(size.getSize());
    }

    public ImagePanel getScreen() {
        return screen;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Black is painted first so areas the screen panel does not cover show black.
        g.setColor(Color.black);
        g.fillRect(0, 0, getWidth(), getHeight());
        super.paintComponent(g);
    }
}
