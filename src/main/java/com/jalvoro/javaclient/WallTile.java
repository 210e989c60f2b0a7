package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/*!
 * \class WallTile
 * \brief Tile component that displays one frame from a tvwall.
 */
public class WallTile extends JPanel {
	LineBorder normalBorder = new LineBorder( Color.white, 1 );
	LineBorder selectedBorder = new LineBorder( Color.red, 1 );

	BufferedImage image; //!< Cached image of frame
	PortInfo entry; //!< Port information

	boolean blank = false; //!< \c true when image is the shared buffer.

	static Font labelFont = new Font( "Dialog", Font.BOLD, 16 );

	WallTile() {
		setBackground( Color.black );
		setForeground( Color.black );
		setOpaque( true );
		reset();
	}

	synchronized void setEntry( PortInfo entry ) {
		this.entry = entry;

		// Clear the cached image for an empty entry
		if ( entry.width == 0 ) {
			if ( image != null )
				AppUtils.clearImage( image );
		}
		// Prepare buffer to cache large image
		else if ( entry.width > 80 ) {
			int fullWidth = Math.max( entry.imageWidth, getWidth() ) + 64;
			int fullHeight = Math.max( entry.imageHeight, getHeight() ) + 64;
			if ( image == null || blank || entry.imageWidth > image.getWidth()
					|| entry.imageHeight > image.getHeight() )
				image = new BufferedImage( fullWidth, fullHeight,
						BufferedImage.TYPE_INT_RGB );

			blank = false;
		}
		// Use the shared image for low-resolution tiles
		else {
			image = LayerManager.getInstance().getPopupLayer().getImage();
			AppUtils.clearImage( image );
			blank = true;
		}

		invalidate();
	}

	PortInfo getEntry() {
		return entry;
	}

	synchronized void setSelected( boolean selected ) {
		if ( selected ) {
			setBorder( selectedBorder );
		}
		else {
			setBorder( normalBorder );
			if ( (entry != null) && (entry.width == 80) ) {
			}
		}
	}

	/*!
	 * Frees the image.
	 */
	synchronized void reset() {
		AppUtils.sleepMillis( 1L );
		image = null;

		entry = null;
		blank = false;
		setBorder( normalBorder );
	}

	/*!
	 * Paints entire tile + header.
	 * \param g Graphics to use to paint component on.
	 */
	@Override
	protected void paintComponent( Graphics g ) {
		if ( entry == null ) {
			super.paintComponent( g );
		}
		else {
			if ( image != null ) {
				g.setColor( Color.black );
				g.fillRect( 0, 0, getWidth(), getHeight() );

				if ( entry.imageWidth == 80 ) {
					g.drawImage( image, 0, 0, getWidth(), getHeight(),
							0, 0, image.getWidth() - 64, image.getHeight() - 64,
							null );
				}
				else {
					g.drawImage( image, 0, 0, getWidth(), getHeight(),
							0, 0, entry.imageWidth, entry.imageHeight,
							null );
				}
			}
			else {
				g.setColor( Color.black );
				g.fillRect( 0, 0, getWidth(), getHeight() );
			}

			if ( entry.label == null ) {
				return;
			}

			g.setFont( labelFont );

			String name = "";
			int mode = entry.getSubPort3();

			if ( mode == 0 ) { // full
				name = entry.formatPort() + " " + entry.label;
			}
			else if ( mode == 1 ) { // numbers
				name = entry.formatPort();
			}
			else if ( mode == 2 ) { // texts
				name = entry.label;
			}

			g.setColor( Color.black );
			g.drawString( name, 11, 16 );
			g.drawString( name, 13, 16 );
			g.drawString( name, 12, 15 );
			g.drawString( name, 12, 17 );

			g.setColor( Color.white );
			g.drawString( name, 12, 16 );
		}
	}

	/*!
	 * Gets buffered image.
	 * \return The cached buffered image.
	 */
	BufferedImage getImage() {
		return image;
	}

	/*!
	 * Replaces the image with a private copy of it.
	 */
	void copyImage() {
		BufferedImage copy = new BufferedImage( image.getWidth(),
				image.getHeight(), BufferedImage.TYPE_INT_RGB );

		Graphics copyGraphics = copy.createGraphics();
		copyGraphics.drawImage( image, 0, 0, null );
		copyGraphics.dispose();

		image = copy;
	}
}
