package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * remote screen control
 *
 */
public class RemoteScreenPanel extends JPanel {

    BufferedImage image = null;

    ClientController connection;

    /**
     * Scales are percents, remote size times 100 over panel size, set in paintComponent. They stay
     * 0 until the first image is painted, so earlier clicks map to 0.
     */
    int scaleX = 0; // mapping width between local device and remote server
    int scaleY = 0; // mapping height between local device and remote server
    int imageWidth;
    int imageHeight;

    public void setConnection(ClientController connection) {
        this.connection = connection;
        this.addMouseListener(new ScreenMouseAdapter(this));
    }

    /**
     * Example: remote width 1920 shown 960 wide gives scaleX 200, so a click at x 100 is sent as
     * 200. Integer division truncates.
     */
    void sendClick(int x, int y) {
        ClickMessage msg = new ClickMessage();
        msg.x = x * scaleX / 100;
        msg.y = y * scaleY / 100;
        connection.sendCommand(102, msg);
    }

    public void setImage(BufferedImage image, int width, int height) {
        this.image = image;
        imageWidth = width;
        imageHeight = height;
        this.repaint();
    }

    protected void paintComponent(Graphics g) {
        int localWidth = this.getWidth();
        int localHeight = this.getHeight();
        if (image == null) {
            g.setColor(Color.black);
            g.fillRect(0, 0, localWidth, localHeight);
            return;
        }

        int remoteWidth = imageWidth;
        int remoteHeight = imageHeight;

        // Needs a panel at least one pixel wide and high.
        scaleX = remoteWidth * 100 / localWidth;
        scaleY = remoteHeight * 100 / localHeight;
        g.drawImage(image, 0, 0, localWidth, localHeight, 0, 0, remoteWidth, remoteHeight, null);
    }

    
}
