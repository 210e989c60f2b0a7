/*
 * Swing panel for one video wall cell: it holds a PortInfo and a backing image, paints the image
 * scaled to the cell and overlays a port label. setInfo picks the image from the info width. A
 * width of zero clears the old image, a width above 80 allocates or reuses a private buffer, and
 * any other width uses the macro layer's active image. Borders show selection, and reset drops the
 * image and info so the cell paints as a plain panel.
 */
package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/** Single cell of VideoWallPanel */
public class PortCell extends JPanel {
	
	static LineBorder normalBorder = new LineBorder(Color.white, 1);
	static LineBorder selectedBorder = new LineBorder(Color.red, 1);

	BufferedImage image;
	PortInfo info;
	
	boolean imageScaled = false;
	
	static Font labelFont = new Font("Dialog", Font.BOLD, 16);
	static Color shadowColor = Color.black;
	static Color textColor = Color.white;
	
	static Color bgColor = Color.white;
	static Color selectedColor = Color.red;
	
	static boolean bottomText = false;
	static boolean outlineText = true;

	PortCell() {
		setBackground(Color.black);
		setForeground(Color.black);
		setOpaque(true);

		reset();
	}
	
	/**
	 * The borders are static and shared by every cell, so this rebuilds them for all cells from
	 * bgColor and selectedColor.
	 */
	static void refreshBorders() {
		normalBorder = new LineBorder(bgColor, 1);
		selectedBorder = new LineBorder(selectedColor, 1);
	}

	synchronized void setInfo(PortInfo info) {
		this.info = info;
		
		if (info.width == 0) {
			if (image != null) {
				ThreadUtil.clearImage(image);
			}
		} else if (info.width > 80) {
			// The buffer gets a 64-pixel margin beyond the larger of the image and cell sizes; for
			// example, a 1024x768 image in a 300x200 cell gives 1088x832.
			int w = Math.max(info.imageWidth, this.getWidth()) + 64;
			int h = Math.max(info.imageHeight, this.getHeight()) + 64;
			// A new buffer is needed when none exists, when the current one came from the layer
			// manager, or when the incoming image does not fit.
			if (image == null || imageScaled
					|| info.imageWidth > image.getWidth()
					|| info.imageHeight > image.getHeight()) /* alloc a new image */ {
				image = new BufferedImage(w, h,
						BufferedImage.TYPE_INT_RGB);
			}
			imageScaled = false;
		} else { /* OSD mode */
			// A width of 80 or less shares the layer manager's image instead of owning one.
			// imageScaled records this, so a later wide port allocates its own buffer.
			image = LayerManager.getInstance().getMacroLayer().getActiveImage();
			ThreadUtil.clearImage(image);
			
			imageScaled = true;
		}
		
		invalidate();
	}
	
	PortInfo getInfo() {
		return info;
	}

	/** Select this cell */
	synchronized void setSelected(boolean selected) {
		if (selected) {
			setBorder(selectedBorder);
		} else {
			setBorder(normalBorder);
			if (info != null && info.width == 80) {
			}
		}
	}

	/** Reset cell */
	synchronized void reset() {
		ThreadUtil.sleep(1L);
		image = null;
		info = null;
		imageScaled = false;
		setBorder(normalBorder);
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (info == null) {
			super.paintComponent(g);
		} else {
			if (image != null) {
				g.setColor(Color.black);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				// For imageWidth 80, the whole buffer minus the 64-pixel margin is stretched to
				// the cell; otherwise only the top-left imageWidth by imageHeight region is.
				if (info.imageWidth == 80) {
					g.drawImage(image, 0, 0, this.getWidth(), this.getHeight(), 0, 0, image.getWidth() - 64, image.getHeight() - 64, null);
				} else {
					g.drawImage(image, 0, 0, this.getWidth(), this.getHeight(), 0, 0,
                        	info.imageWidth, info.imageHeight,
                        	null);
				}
				
			} else { /* image has been released */
				g.setColor(Color.black);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
			}
			
			if (info.name == null) {
				return;
			}
			
			g.setFont(labelFont);
			
			String content = "";
			// Display mode 0 shows the port and the name, 1 the port only and 2 the name only.
			// Other modes, and port index 65535, draw an empty label.
			int mode = info.getDisplayMode();
			if (mode == 0) {
				content = info.getPortName() + " " + info.name;
				
			} else if (mode == 1) {
				content = info.getPortName();
				
			} else if (mode == 2) {
				content = info.name;
			} 
			
			if (info.portIndex == 65535) {
				content = "";
			}
			
			/* Draw name information */
			
			int textHeight = this.getHeight() - 6;
			// The baseline sits 6 pixels above the bottom edge when bottomText is set, and 16
			// pixels from the top otherwise.
			if (! bottomText) {
				textHeight = 16;
			}
			
			// Outline mode stamps the text in shadowColor one pixel left, right, up and down, then
			// draws it in textColor on top.
			if (outlineText) {
				g.setColor(shadowColor);
				g.drawString(content, 11, textHeight);
				g.drawString(content, 13, textHeight);
				g.drawString(content, 12, textHeight - 1);
				g.drawString(content, 12, textHeight + 1);
				
				g.setColor(textColor);
				g.drawString(content, 12, textHeight);
				
			} else {
				// Otherwise, a box 20 pixels wider than the text is filled in textColor, and the
				// text is drawn over it in shadowColor.
				int shadowWidth = g.getFontMetrics().stringWidth(content);
				shadowWidth += 20;
				int shadowHeight = g.getFontMetrics().getHeight();
				
				g.setColor(textColor);
				g.fillRect(2, 2, shadowWidth, shadowHeight);
				
				g.setColor(shadowColor);
				
				g.drawString(content, 12, textHeight);
			}
		}
	}

	BufferedImage getImage() {
		return image;
	}
	
	/** Detach the image from layer manager, 
	 * copy the image data to a new image */
	void detachImage() {
		// Copies the current image into a new private buffer of the same size, so this cell no
		// longer refers to the shared layer image when that image is later cleared.
		BufferedImage newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics cg = newImage.createGraphics();
		cg.drawImage(image, 0, 0, null);
		cg.dispose();
		
		image = newImage;
	}
}
