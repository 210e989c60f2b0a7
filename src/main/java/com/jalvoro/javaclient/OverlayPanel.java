/*
 * Transparent panel with a 2-pixel white border that outlines the DockPanel's current drag target.
 * showRegion moves it over that rectangle, or hides it when there is none.
 */
package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class OverlayPanel extends JPanel
{
    public OverlayPanel()
    {
        super();
        this.setOpaque(false);
        this.setBorder(new LineBorder(Color.white, 2));
    }

    public void showRegion(DockPanel mainPanel)
    {
        Rectangle rect = mainPanel.getDragTarget();
        if (rect != null)
        {
            this.setBounds(rect);
            this.setVisible(true);
        }
        else
        {
            this.setVisible(false);
        }
    }
}
