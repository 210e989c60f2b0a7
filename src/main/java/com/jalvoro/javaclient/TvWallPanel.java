package com.jalvoro.javaclient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/*!
 * \class TvWallPanel
 * \brief Panel component that displays tiled preview of all computers.
 */
public class TvWallPanel extends JPanel {

	final int[] singleColumns = { 1, 2, 3, 4, 5, 6, 7 };
	final int[] singleRows = { 1, 2, 3, 4, 5, 6, 6 };

	final int[] gridColumns = { 1, 2, 3, 4, 5, 3, 4, 5, 6, 7 };
	final int[] gridRows = { 1, 2, 2, 2, 2, 3, 4, 5, 6, 6 };

	int[] columns; //!< Column counts for each wall layout.
	int[] rows; //!< Row counts for each wall layout.

	WallTile[] tiles; //!< Tiles that display computer screens.
	boolean[] tileScanned; //!< Freshness flag of each tile.

	int selectedIndex; //!< Index of the active wall layout.

	JPanel centerPanel; //!< Container panel of the viewport tiles.
	JPanel tileArea; //!< The viewport that contains tiles.

	JPanel infoBar; //!< The status/info bar.
	JLabel infoLabel = new JLabel( "" ); //!< Label inside status bar.

	int lastIndex; //!< Last tile index of internal tile array.

	MouseListener tileListener; //!< Mouse listener for tiles on the viewport.

	boolean fitAspect; //!< \c true when tiles keep their aspect ratio.

	ViewerWindow callback; //!< Owner of this window.

	WallTile selectedTile; //!< Currently selected tile.
	int currentWindow; //!< Index of current window in scanline order.

	public TvWallPanel( ViewerWindow callback ) {
		selectedIndex = -1;
		this.callback = callback;
		columns = singleColumns;
		rows = singleRows;
	}

	/*! Resets wall grid layout before new scanning.
	 * \param gridMode  The grid mode of the new wall.
	 * \sa rebuildGrid()
	 */
	public void setupWall( int gridMode ) {
		columns = ( gridMode > 0 ) ? gridColumns : singleColumns;
		rows = ( gridMode > 0 ) ? gridRows : singleRows;

		lastIndex = 0;
		currentWindow = 0;
		selectedTile = null;
		fitAspect = AppContext.getInstance().getPreferences().getTvWallKeep43();

		tileListener = new WallMouseHandler( this );
		tiles = new WallTile[50];
		tileScanned = new boolean[50];

		for ( int i = 0; i < 50; ++i ) {
			tiles[i] = new WallTile();
			tiles[i].addMouseListener( tileListener );
			tileScanned[i] = false;
		}

		tileArea = new JPanel();
		infoBar = new JPanel();

		infoBar.setLayout( new FlowLayout( FlowLayout.LEFT ) );
		infoBar.setBorder( new LineBorder( Color.white, 1 ) );
		infoBar.add( infoLabel );
		infoLabel.setOpaque( true );
		infoLabel.setForeground( Color.yellow );
		infoLabel.setBackground( Color.black );
		infoBar.setBackground( Color.black );
		infoBar.setPreferredSize( new Dimension( 1, 24 ) );

		setLayout( null ); // center panel is positioned manually

		centerPanel = new JPanel();
		centerPanel.setBackground( Color.black );
		centerPanel.setLayout( new BorderLayout() );
		centerPanel.add( tileArea, BorderLayout.CENTER );
		centerPanel.add( infoBar, BorderLayout.PAGE_END );

		add( centerPanel );
		setBackground( Color.black );
		addComponentListener( new WallResizeHandler( this ) );
	}

	/*!
	 * Releases all tiles to save memory.
	 */
	public synchronized void releaseTiles() {
		removeAll();
		if ( tiles != null ) {
			for ( int i = 0; i < 50; ++i ) {
				tiles[i] = null;
			}
		}
		tileArea = null;
		infoBar = null;
		tiles = null;
		tileScanned = null;
	}

	/*! Prepares TV wall display layout.
	 * \param gridMode  The grid mode of this wall.
	 * \param portCount  Number of channels displayed in the wall.
	 *  Used only when no layout is saved in the preferences.
	 */ 
	public void configure( int gridMode, int portCount ) {
		setupWall( gridMode );

		if ( selectedIndex == -1 ) {
			// use layout saved in preferences
			if ( AppContext.getInstance().getPreferences().hasTvWall() ) {
				selectedIndex = AppContext.getInstance().getPreferences().getTvWallIndex();
			}
			// guess a proper layout (autodetect)
			else if ( portCount != 0 ) {
				for ( int i = 0; i < columns.length; ++i ) {
					selectedIndex = i;
					if ( columns[i] * rows[i] >= portCount ) {
						break;
					}
				}
			}
			// otherwise use the device setting
			else {
				selectedIndex = AppContext.getInstance().getDeviceTag().getFeatureValue(
						2007 );
			}

			if ( selectedIndex >= columns.length ) {
				selectedIndex =
						AppContext.getInstance().getDeviceTag().getFeatureValue(
								2007 );
			}
		}

		if ( selectedIndex >= columns.length ) {
			selectedIndex = columns.length - 1;
		}

		rebuildGrid();
	}

	/*! Rebuilds grid layout of tiles on viewport.
	 * \sa setupWall()
	 */
	synchronized void rebuildGrid() {
		tileArea.removeAll();

		GridLayout grid =
				new GridLayout( rows[selectedIndex], columns[selectedIndex] );
		tileArea.setLayout( grid );

		int tileCount = columns[selectedIndex] * rows[selectedIndex];
		lastIndex = tileCount - 1;

		for ( int i = 0; i < tileCount; ++i ) {
			tileArea.add( tiles[i] );
		}

		updateLayout();
		currentWindow = 0;
	}

	/*! Saves TvWall state for the next run.
	 * \sa nextPage(), previousPage(), toggleAspect(), configure()
	 */
	public void saveState() {
		AppContext.getInstance().getPreferences().setTvWallIndex( selectedIndex );
		AppContext.getInstance().getPreferences().setTvWallKeep43( fitAspect );
		releaseTiles();
	}

	/*! Gets the size of the first tile.
	 */
	public Dimension getTileSize() {
		return tiles[0].getSize();
	}

	/*! Loads next possible layout.
	 * \sa previousPage(), rebuildGrid(), saveState()
	 */
	public boolean nextPage() {
		if ( ++selectedIndex >= columns.length ) {
			selectedIndex = columns.length - 1;
			return false;
		}
		rebuildGrid();
		return true;
	}

	/*! Loads previous possible layout.
	 * \sa nextPage(), rebuildGrid(), saveState()
	 */
	public boolean previousPage() {
		if ( --selectedIndex < 0 ) {
			selectedIndex = 0;
			return false;
		}
		rebuildGrid();
		return true;
	}

	/*! Toggles aspect-ratio locking.
	 * \sa nextPage(), previousPage(), saveState()
	 */
	public void toggleAspect() {
		fitAspect = !fitAspect;
		updateLayout();
	}

	/*! Sets tile-size accordingly when panel is resized or re-layouted.
	 * \internal
	 */
	void updateLayout() {
		AppContext.getInstance().getLogger().debug(
				"Adjust panel: " + currentWindow );

		if ( selectedIndex < 0 ) {
			return;
		}

		Dimension windowSize = getSize();

		if ( fitAspect ) {
			int cols = columns[selectedIndex];
			int rws = rows[selectedIndex];

			if ( infoBar == null ) {
				 return;
			}
			else if ( infoBar.getPreferredSize() == null ) {
			 return;
		}

			int infoH = infoBar.getPreferredSize().height;

			int totalH;
			int totalW;
			int tileW;
			int tileH;

			tileW = windowSize.width / cols;
			tileH = ( windowSize.height - infoH ) / rws;

			if ( (float) tileW / tileH < 4f / 3f ) {
				tileH = tileW * 3 / 4;
				tileW = tileH * 4 / 3;
			}
			else {
				tileW = tileH * 4 / 3;
				tileH = tileW * 3 / 4;
			}

			totalW = tileW * cols;
			totalH = tileH * rws + infoH;

			centerPanel.setBounds( (windowSize.width - totalW) / 2,
					(windowSize.height - totalH) / 2, totalW, totalH );
		}
		else {
			centerPanel.setBounds( 0, 0, windowSize.width, windowSize.height );
		}

		centerPanel.revalidate();

		clearTiles();

		// notify the owner after the pending UI events have been processed
		SwingUtilities.invokeLater( new WallRefreshTask( this ) );
	}

	/*! Called from the event queue after a layout update.
	 * \internal
	 */
	final void notifyReady() {
		callback.sendTvStatus();
	}

	/*! Clears all tiles before scanning.
	 * \sa repaintSelected()
	 */
	private synchronized void clearTiles() {
		selectedTile = null;

		for ( int i = 0; i < 50 && tiles != null && tiles.length > i; ++i ) {
			if ( tiles[i] != null )
				tiles[i].reset();
			tileScanned[i] = false;
		}

		infoLabel.setText( "" );
	}

	/*!
	 * Event handler to handle scanline messages.
	 * \sa repaintSelected()
	 */
	public synchronized void handleEvent( KeyEventMessage e ) {

		switch ( e.type ) {
			case 3: // port information received
				{
					// keep a private copy of the previous tile's image
					// before the shared buffer gets reused
					if ( ( e.port.width == 80 ) && ( selectedTile != null )
							&& ( selectedTile.entry.width == 80 ) ) {
						selectedTile.copyImage();
						selectedTile.repaint();
					}

					tiles[currentWindow].setEntry( e.port );
					tiles[currentWindow].setSelected( true );
					tileScanned[currentWindow] = true;

					if ( lastIndex > 0 ) {
						tiles[currentWindow].repaint();

						if ( selectedTile != null ) {
							selectedTile.setSelected( false );
						}
					}

					selectedTile = tiles[currentWindow];
					infoLabel.setText( e.port.toString() );
					AppContext.getInstance().getLogger().debug(
							"Get port information, wnd: " + currentWindow );
				}
				break;
			case 4: // port information done
				++currentWindow;
				if ( currentWindow > lastIndex )
					currentWindow = 0;
				AppContext.getInstance().getLogger().debug(
						"Get port information done..., wnd: " + currentWindow );

				if ( selectedTile != null ) {
					selectedTile.repaint();
				}
				break;
			case 5: // End of scanline
				currentWindow = 0;
				if ( selectedTile != null ) {
					selectedTile.setSelected( false );
				}
				markUnscanned();
				AppContext.getInstance().getLogger().debug(
						"One round finished., wnd: " + currentWindow );

				break;
		}
	}

	/*!
	 * Repaints the selected tile when \c up is set.
	 */
	public void repaintSelected( int x1, int y1, int x2, int y2, boolean up ) {
		if ( ( selectedTile != null ) && up ) {
			selectedTile.repaint();
		}
	}

	/*!
	 * Gets buffered image of selected tile.
	 * \return Returns current cached buffered image of selected tile or
	 *  \c null if no tile is selected.
	 * \sa repaintSelected(int,int,int,int,boolean)
	 */
	public BufferedImage getSelectedImage() {
		if ( selectedTile != null ) {
			return selectedTile.getImage();
		}
		return null;
	}

	/*!
	 * Resets scan flags and blanks tiles that were not scanned this round.
	 * \internal
	 */
	private void markUnscanned() {
		for ( int i = 0; i <= lastIndex; ++i ) {
			if ( tileScanned[i] ) {
				tileScanned[i] = false;
			}
			else {
				AppContext.getInstance().getLogger().debug( "TVWall unscaned: " + i );

				PortInfo e = new PortInfo();
				e.width = 0;
				e.height = 0;

				tiles[i].setEntry( e );
				tiles[i].repaint();

				tileScanned[i] = false;
			}
		}
	}

	/*!
	 * A tile has been clicked. Passes the port of the tile to the owner.
	 * \param tile
	 * \internal
	 */
	void selectTile( WallTile tile ) {
		callback.sendSpecialKey( tile.getEntry() );
	}

	/*!
	 * Shows info of selected tile (to be called from mouse-enter handler).
	 * \param tile The target tile that has been hovered.
	 */
	final void showTileInfo( WallTile tile ) {
		if ( tile != null ) {
			PortInfo e = tile.getEntry();
			if ( e != null ) {
				infoLabel.setText( e.toString() );
			}
		}
	}
}
