/*
 * Shows a grid of PortCell views inside a content panel with an info bar at the bottom; the row
 * and column counts come from the chosen layout table. start creates the cells and picks the
 * initial layout index. rebuildGrid fills a GridLayout with that many cells, and relayout sizes
 * the content panel, resets the cells and notifies the host later on the Swing queue. handleEvent
 * then walks the cells in order: a port-information event fills the current cell, a done event
 * advances with wrap-around, and a round-finished event blanks cells that received nothing.
 * release saves the layout and aspect setting and drops the cells.
 */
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

public class VideoWallPanel extends JPanel {

	/**
	 * The tables are paired: layout index i shows columns[i] by rows[i] cells; for example, index
	 * 5 of the default tables is 6 by 6, which is 36 cells.
	 */
	final int[] defaultColumns = new int[] { 1, 2, 3, 4, 5, 6, 7 };
	final int[] defaultRows = new int[] { 1, 2, 3, 4, 5, 6, 6 };

	final int[] altColumns = new int[] { 1, 2, 3, 4, 5, 3, 4, 5, 6, 7 };
	final int[] altRows = new int[] { 1, 2, 2, 2, 2, 3, 4, 5, 6, 6 };

	final int[] smallColumns = new int[] { 1, 2, 3, 4, 5, 6, 7, 8 };
	final int[] smallRows = new int[] { 1, 2, 3, 4, 5, 6, 7, 8 };

	final int[] tallColumns = new int[] { 1, 2, 3, 4, 5, 3, 4, 5, 6, 7, 8 };
	final int[] tallRows = new int[] { 1, 2, 2, 2, 2, 3, 4, 5, 6, 7, 8 };

	/**
	 * The table pair in use, chosen by setLayoutMode.
	 */
	int[] columns;
	int[] rows;

	/**
	 * setLayoutMode creates 80 cells whatever the layout. cellPainted marks which ones received
	 * port information during the current round.
	 */
	PortCell[] cells;
	boolean[] cellPainted;

	/**
	 * Index into columns and rows. It stays -1 until start chooses one, and relayout does nothing
	 * while it is -1.
	 */
	int layoutIndex = -1;

	JPanel contentPanel, gridPanel, infoBar;
	JLabel infoLabel = new JLabel("");

	/**
	 * maxCellIndex is the last usable cell of the current grid; cellIndex is the cell the next
	 * port-information event fills.
	 */
	int maxCellIndex;
	MouseListener cellListener;
	boolean keepAspect;

	RemoteViewerFrame host;
	PortCell selectedCell;

	int cellIndex;

	boolean preview;

	/**
	 * Set by CellMouseListener while the pointer is over a cell.
	 */
	boolean hovering = false;

	/**
	 * Video wall layout manager
	 */
	public VideoWallPanel(RemoteViewerFrame host) {
		this.host = host;
		columns = defaultColumns;
		rows = defaultRows;
	}

	public void setLayoutMode(int layoutMode) {
		columns = defaultColumns;
		rows = defaultRows;

		// Without AppRegistry.enabled, any non-zero mode picks the alternate tables. With it, only
		// modes 1, 0x80 and 0x81 change the tables, and any other mode keeps the defaults.
		if (!AppRegistry.enabled) {
			if (layoutMode != 0) {
				columns = altColumns;
				rows = altRows;
			}
		} else {
			if (layoutMode == 1) {
				columns = altColumns;
				rows = altRows;
			} else if (layoutMode == 0x80) {
				columns = smallColumns;
				rows = smallRows;
			} else if (layoutMode == 0x81) {
				columns = tallColumns;
				rows = tallRows;
			}
		}

		maxCellIndex = 0;
		cellIndex = 0;
		selectedCell = null;

		keepAspect = AppRegistry.getInstance().getStore().isKeepAspect();

		cellListener = new CellMouseListener(this);

		// All 80 cells are created up front and share one mouse listener; rebuildGrid adds only as
		// many as the layout shows.
		cells = new PortCell[80];
		cellPainted = new boolean[80];

		for (int i = 0; i < 80; i++) {
			cells[i] = new PortCell();
			cells[i].addMouseListener(cellListener);
			cellPainted[i] = false;
		}

		gridPanel = new JPanel();

		infoBar = new JPanel();
		infoBar.setLayout(new FlowLayout(FlowLayout.LEFT));
		infoBar.setBorder(new LineBorder(Color.white, 1));

		infoBar.add(infoLabel);
		infoLabel.setOpaque(true);
		infoLabel.setForeground(Color.yellow);
		infoLabel.setBackground(Color.black);

		infoBar.setBackground(Color.black);
		infoBar.setPreferredSize(new Dimension(1, 24));

		// With no layout manager, relayout places contentPanel by hand.
		setLayout(null);

		contentPanel = new JPanel();
		contentPanel.setBackground(Color.black);
		contentPanel.setLayout(new BorderLayout());

		contentPanel.add(gridPanel, BorderLayout.CENTER);
		contentPanel.add(infoBar, BorderLayout.PAGE_END);

		add(contentPanel);

		setBackground(Color.black);

		addComponentListener(new ResizeListener(this));
	}

	/**
	 * After this, the panel must go through setLayoutMode again before rebuildGrid or handleEvent
	 * can use the cells.
	 */
	public void clearCells() {
		removeAll();

		if (cells != null) {
			for (int i = 0; i < 80; i++) {
				cells[i] = null;
			}
		}

		gridPanel = null;
		infoBar = null;
		cells = null;
		cellPainted = null;
	}

	public void start(int layoutMode, int numberOfPorts, boolean preview) {
		setLayoutMode(layoutMode);
		this.preview = preview;

		// The layout index is chosen only on the first start. Later starts keep the current index
		// and only clamp it to the active table.
		if (layoutIndex == -1) {
			if (AppRegistry.getInstance().getStore().isTvWallLayoutSaved()) { /* persistent layout */
				layoutIndex = AppRegistry.getInstance().getStore().getTvWallLayout();
			} else {
				if (numberOfPorts == 0) { /* number of ports unknown, use the configured layout */
					layoutIndex = AppRegistry.getInstance().getConfig().getInt(2007);
				} else { /* properly choose initial layout */
					// Takes the first layout whose cell count covers the ports; for example, 10
					// ports in the default tables stop at index 3, which is 4 by 4. If none fits,
					// the loop ends on the last index.
					for (int i = 0; i < columns.length; i++) {
						layoutIndex = i;
						if (columns[i] * rows[i] >= numberOfPorts) {
							break;
						}
					}
				}
			}

			// A saved or computed index beyond the table falls back to config entry 2007, and the
			// check below clamps whatever remains to the last layout.
			if (layoutIndex >= columns.length) {
				layoutIndex = AppRegistry.getInstance().getConfig().getInt(2007);
			}
		}

		if (layoutIndex >= columns.length) {
			layoutIndex = columns.length - 1;
		}

		rebuildGrid();
	}

	synchronized void rebuildGrid() {
		gridPanel.removeAll();

		GridLayout gridLayout = new GridLayout(rows[layoutIndex], columns[layoutIndex]);
		gridPanel.setLayout(gridLayout);

		int numberOfCells = columns[layoutIndex] * rows[layoutIndex];
		// For example, a 3 by 3 layout gives cells 0 to 8 and a maxCellIndex of 8.
		maxCellIndex = numberOfCells - 1;

		for (int i = 0; i < numberOfCells; i++) {
			gridPanel.add(cells[i]);
		}

		relayout();
		// Scanning restarts at the first cell after any layout change.
		cellIndex = 0;
	}

	public void release() {
		AppRegistry.getInstance().getStore().setTvWallLayout(layoutIndex);
		AppRegistry.getInstance().getStore().setKeepAspect(keepAspect);
		clearCells();
	}

	public Dimension getCellSize() {
		return cells[0].getSize();
	}

	void onCellClicked(PortCell sender) {
		host.selectPort(sender.getInfo());
	}

	final void showCellInfo(PortCell sender) {
		if (sender != null) {
			PortInfo portInfo = sender.getInfo();
			if (portInfo != null && (portInfo.portIndex != 65535)) {
				infoLabel.setText(portInfo.toString());
			}
		}
	}

	/** Switch to next layout */
	public boolean nextLayout() {
		layoutIndex++;
		if (layoutIndex >= columns.length) {
			layoutIndex = columns.length - 1;
			return false;
		}

		rebuildGrid();
		return true;
	}

	/** Switch to previous layout */
	public boolean previousLayout() {
		layoutIndex--;
		if (layoutIndex < 0) {
			layoutIndex = 0;
			return false;
		}

		rebuildGrid();
		return true;
	}

	/** Toggle the aspect ratio */
	public void toggleAspect() {
		keepAspect = !keepAspect;
		relayout();
	}

	/** Adjust the grid subpanel to fit the container size */
	void relayout() {
		AppRegistry.getInstance().getConsole().debug("Adjust panel: " + cellIndex);

		if (layoutIndex < 0) { /* Layout is not determined. The panel is not used yet. */
			return;
		}

		Dimension size = getSize();

		// Without keepAspect, the content panel simply fills the whole panel.
		if (keepAspect) {
			int columnCount = columns[layoutIndex];
			int rowCount = rows[layoutIndex];

			if (infoBar == null || infoBar.getPreferredSize() == null) {
				return;
			}
			int barHeight = infoBar.getPreferredSize().height;

			// Each cell gets an equal share of the width and of the height left above the info
			// bar, then is shrunk to 4:3 on its limiting side. For example, a 1000x624 panel with
			// a 24-pixel bar in a 2 by 2 layout gives 500x300 cells, which are wider than 4:3. The
			// cells become 400x300, and the 800x624 content panel is centred at x 100.
			int cellWidth = size.width / columnCount;
			int cellHeight = (size.height - barHeight) / rowCount;

			int finalCellWidth, finalCellHeight;

			/* adjust cell size to match video aspect */
			if (((float) cellWidth / (float) cellHeight < 4.f / 3.f)) {
				finalCellHeight = cellWidth * 3 / 4;
				finalCellWidth = finalCellHeight * 4 / 3;
			} else {
				finalCellWidth = cellHeight * 4 / 3;
				finalCellHeight = finalCellWidth * 3 / 4;
			}

			int panelWidth = finalCellWidth * columnCount;
			int panelHeight = finalCellHeight * rowCount + barHeight;

			int x = (size.width - panelWidth) / 2;
			int y = (size.height - panelHeight) / 2;

			contentPanel.setBounds(x, y, panelWidth, panelHeight);
		} else {
			contentPanel.setBounds(0, 0, size.width, size.height);
		}

		contentPanel.revalidate();

		// Any layout change clears every cell's image, info and selection, so the next scan
		// repaints them from scratch.
		resetCells();

		// The host is notified later on the Swing event queue, not from inside this call.
		SwingUtilities.invokeLater(new LayoutTask(this));
	}

	final void onLayoutDone() {
		host.onWallLayoutChanged();
	}

	private void resetCells() {
		selectedCell = null;

		if (cells == null) { /* Panel has been released */
			return;
		}

		for (int i = 0; i < 80; i++) {
			if (cells[i] != null) {
				cells[i].reset();
				cellPainted[i] = false;
			}
		}

		infoLabel.setText("");
	}

	/** Handle event from TVWall control */
	public synchronized void handleEvent(DisplayOptions fvp) {
		// The event's fontSize field selects the kind: 3 fills the current cell, 4 moves to the
		// next cell and 5 ends a round.
		switch (fvp.fontSize) {
		case 3: /* port information */

			// When both the new port and the previously selected cell have width 80, the old cell
			// first takes a private copy. Otherwise both would point at the same layer image,
			// which setInfo is about to clear.
			if (fvp.layout.width == 80) { /* If new port is OSD */
				if (selectedCell != null && selectedCell.info.width == 80) { /* If we know that the cell is already OSD */
					selectedCell.detachImage(); /* DO NOT CLEAR */
					selectedCell.repaint();
				}
			}

			cells[cellIndex].setInfo(fvp.layout);

			/* select current cell */
			if (!preview) { /* preview do not need to select */
				cells[cellIndex].setSelected(true);
			}

			cellPainted[cellIndex] = true;

			/* unselect old cell */
			if (maxCellIndex > 0) {
				cells[cellIndex].repaint(); /* repaint current cell */
				if (null != selectedCell) {
					selectedCell.setSelected(false);
				}
			}

			selectedCell = cells[cellIndex];

			// The info bar follows the scan only outside preview, only while no cell is hovered,
			// and only for a port index other than 65535.
			if (!preview && !hovering && fvp.layout.portIndex != 65535) {
				infoLabel.setText(fvp.layout.toString());
			}

			AppRegistry.getInstance().getConsole().debug("Get port information, wnd: " + cellIndex);
			break;

		case 4: /* port information done */
			cellIndex++;

			// For example, in a 2 by 2 grid the index runs 0, 1, 2, 3, 0.
			if (cellIndex > maxCellIndex) {
				cellIndex = 0;
			}

			AppRegistry.getInstance().getConsole().debug("Get port information done..., wnd: " + cellIndex);

			if (null != selectedCell) {
				selectedCell.repaint();
			}

			break;
		case 5: /* one round finished */
			cellIndex = 0;
			if (null != selectedCell) {
				selectedCell.setSelected(false);
			}
			markUnscanned();
			AppRegistry.getInstance().getConsole().debug("One round finished., wnd: " + cellIndex);
			break;
		default:
			break;
		}

	}

	public void onCellRepaint(int x, int y, int imgWidth, int imgHeight, boolean repaintImmediately) {
		// Only the selected cell is repainted, and only when an immediate repaint is asked for.
		if (selectedCell != null && repaintImmediately) {
			selectedCell.repaint();
		}
	}

	public BufferedImage getSelectedImage() {
		if (null != selectedCell) {
			return selectedCell.getImage();
		}
		return null;
	}

	private void markUnscanned() {
		// Cells that received port information this round are only unmarked. Every other visible
		// cell gets an empty PortInfo of width 0, which clears its image, and is then repainted.
		for (int i = 0; i <= maxCellIndex; i++) {
			if (cellPainted[i]) {
				cellPainted[i] = false;
			} else {
				AppRegistry.getInstance().getConsole().debug("TVWall unscaned: " + i);
				PortInfo portInfo = new PortInfo();
				portInfo.width = 0;
				portInfo.height = 0;
				cells[i].setInfo(portInfo);
				cells[i].repaint();
				cellPainted[i] = false;
			}
		}
	}

}
