/*
 * A draggable Swing panel with a toolbar row above a status row (mode, IP and user-count labels
 * plus a hint icon) that can float inside its parent or snap to its top or bottom edge. attachHost
 * wires the panel up and builds the layout, and updateSize then derives the width from the visible
 * buttons and the IP text. A repeating auto-hide timer calls autoHideCheck, which swaps the
 * content for a small icon, and hovering brings the content back. Pinning, hovering and dragging
 * decide through setTimerPaused whether the timer runs. A custom panel can temporarily replace the
 * whole content.
 */
package com.jalvoro.javaclient;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * <b>Class description : </b><br>
 * * 				A panel which can be docked at top/bottom/auto-hide/custom-panel
 * <br>
 */
@SuppressWarnings({"WeakerAccess","unused"})
public class DockPanel extends JPanel implements MouseListener,MouseMotionListener
{
	JButton dockButton=new JButton();
	ImageIcon dockIcon,undockIcon,dropdownIcon,popupIcon;

	// pinned keeps the auto-hide timer stopped wherever setTimerPaused(pinned) is used; hovered
	// drives timer and layout decisions mainly in floating mode 4.
	boolean pinned=false,hovered=false;
	// Values the code acts on are 0 for docked at top, 2 for docked at bottom and 4 for floating;
	// the starting value comes from the host config's dock style.
	int mode;
	boolean dragging=false;
	// These are panel-sized rectangles centered on the parent's top and bottom edges, recomputed
	// by updateDockBounds; they stay null until that runs with a parent, yet setMode(0) and
	// setMode(2) read them.
	Rectangle dockTopBounds;
	Rectangle dockBottomBounds;

	// Receives onDockMoved after every drag step and every release; it may be null.
	Overlay dockListener=null;

	// rect for restore
	Rectangle topDropZone;
	// Both zones are 150x5 strips laid out in parent coordinates by showCollapsed and tested by
	// handleDropZoneClick.
	Rectangle bottomDropZone;

	// offset for drag
	int dragOffsetX=0,dragOffsetY=0;

	// main panel at top/bottom mode
	Timer autoHideTimer;
	JToolBar toolBar=new JToolBar();
	JPanel dockTopPanel=new JPanel();

	JPanel statusPanel=new JPanel(); // mode/user count panel and hint panel
	JPanel rightPanel=new JPanel();
	JLabel modeLabel=new JLabel("Mode");
	JLabel primaryIpLabel=new JLabel("IP");
	JLabel secondaryIpLabel=new JLabel("IP2");
	JLabel userCountLabel=new JLabel("UserCount");
	JLabel hintLabel=new JLabel("Hint");
	JLabel contextMenuHint=new JLabel("Click mouse right key to display context menu");

	JPanel mainPanel=new JPanel(); // 2 items (dock top panel, status panel)

	// top/bottom collapsed mode
	JPanel collapsedPanel=new JPanel();
	// Holds the arrow icon shown by showCollapsed, while collapsedPanel holds the config icon
	// shown by setCompactLayout(false).
	JPanel compactPanel=new JPanel();

	static final Color lightColor=new Color(247, 247, 247);
	static final Color darkTextColor=new Color(15, 54, 90);
	static final Color headerColor=new Color(18, 70, 118);
	static final Color borderGray=new Color(188, 188, 188);
	static final Color background=lightColor;
	static final Color accentColor=new Color(10, 120, 157);
	static final Color mutedColor=new Color(92, 110, 126);
	Border panelBorder = BorderFactory.createLineBorder(borderGray, 1);

	// This is the size last computed by updateSize, which setCompactLayout(true) reapplies; the
	// height is always saved as 80.
	int savedWidth, savedHeight; // for dock mode
	boolean collapsed;
	MouseAdapter buttonMouseListener; // listening to popups

	LayoutManager mainLayout;
	// Holds the untranslated status key; temporary messages overwrite the label, and this value is
	// put back afterwards.
	String statusText;

	// support update primary IP and always on top tip
	String primaryIp = "";
	String secondaryIp = "";
	final String alwaysOnTopLabel = "Always On Top";
	final String autoHideLabel = "Auto Hide";
	String alwaysOnTopTip;
	String autoHideTip;
	// An alias of this, which ButtonMouseAdapter uses to forward tool-button enter and exit events
	// as if they happened on the panel.
	DockPanel self;

	// showing custom panel
	boolean showingCustomPanel;
	// While showingCustomPanel is true, this panel replaces mainPanel, updateSize sizes from it,
	// and the auto-hide and compact-layout paths return early.
	JPanel customPanel;

	// support disable hover feature
	boolean hoverEnabled;

	// support update IPs label
	ClientConfig host;
	Font labelFont=new Font("NotoSans", Font.PLAIN, 19);
	// Created in buildLayout and used by updateSize and refreshIpLabel to measure IP text, so
	// neither can run before buildLayout.
	FontMetrics fontMetrics;
	// The measured width of the combined IP text plus 44 pixels, set by refreshIpLabel; it stays
	// zero until an IP has been shown.
	int labelWidth;
	int reservedWidth = 60;
	// True while showCollapsed's arrow icon is shown; updateSize then only recenters the panel
	// instead of resizing it.
	boolean anchored=false;
	boolean messageShowing=false;
	// The last non-null size given to updateSize, reused when updateSize is called with null.
	Dimension maxSize=null;
	boolean wasAdded=false;
	// Holds the last value passed to setTimerPaused; ResumeTimerTask reads it to decide whether to
	// restart the timer.
	boolean timerPaused=false;

	// Translucency
	private boolean translucent = false;
	private float opacity = 0.50f;          // the alpha transparency of the toolbar
	private boolean fadedOut = false;            // definitely not faded on initial display or anything
	// Rebuilt by setTranslucency; paint applies it only while translucency is on and the mouse is
	// outside the panel.
	AlphaComposite alphaComposite = null; // the alpha composite of this toolbar


	// direction: 0 top, 1 left edge, 2 bottom, 3 right edge
	static Point computeAnchor(Dimension containerSize, Dimension componentSize, int direction) {
		// Centers the component along the chosen edge of the container. For example, a container
		// of 800x600 with a component of 200x80 and direction 2 gives (300, 520). Any other
		// direction value, including floating mode 4, returns null.
		Point newLocation = null;
		Dimension container=containerSize;
		switch(direction) {
			case 0: newLocation=new Point((container.width-componentSize.width)/2,0);break;
			case 1:  newLocation=new Point(0,(container.height-componentSize.height)/2);break;
			case 2: newLocation=new Point((container.width-componentSize.width)/2,container.height-componentSize.height); break;
			case 3: newLocation = new Point(container.width-componentSize.width,(container.height-componentSize.height)/2);break;
		}

		return newLocation;
	}

	// Only sets the self alias and enables hover; icons, the timer, the listeners and the layout
	// come from attachHost.
	public DockPanel()
	{
		self=this;
		this.hoverEnabled=true;
	}

	void buildLayout()
	{
		// set font
		this.fontMetrics = new OwnerFontMetrics(this, labelFont);
		this.labelWidth = 0;
		modeLabel.setFont(labelFont);
		primaryIpLabel.setFont(labelFont);
		userCountLabel.setFont(labelFont);
		toolBar.setFloatable(false);
		toolBar.setBackground(lightColor);
		toolBar.setBorder(panelBorder);
		ImageIcon rightIcon=new ImageIcon(getClass().getResource("/res/tb_dock.gif"));
		dockTopPanel.add(toolBar);
		dockTopPanel.setLayout(new GridLayout(1, 1));
		statusPanel.setBackground(lightColor);
		statusPanel.setBorder(panelBorder);
		rightPanel.setBackground(lightColor);
		rightPanel.setBorder(panelBorder);
		modeLabel.setForeground(Color.WHITE);
		modeLabel.setBackground(headerColor);
		modeLabel.setBorder(new EmptyBorder(0, 10, 0, 10));
		modeLabel.setOpaque(true);
		primaryIpLabel.setForeground(darkTextColor);
		secondaryIpLabel.setForeground(darkTextColor);

		primaryIpLabel.setText("");
		secondaryIpLabel.setText("");
		modeLabel.setText("");
		hintLabel.setText("");
		ImageIcon infoIcon=new ImageIcon(getClass().getResource("/res/info.png"));
		hintLabel.setIcon(infoIcon);
		hintLabel.setHorizontalAlignment(JLabel.RIGHT);
		hintLabel.setToolTipText(contextMenuHint.getText());
		hintLabel.setBorder(new EmptyBorder(0,0,0,10));
		// Clicks on the hint icon reach mouseClicked, which treats any button there as a
		// context-menu request.
		hintLabel.addMouseListener(this);
		contextMenuHint.setMaximumSize(contextMenuHint.getPreferredSize());
		hintLabel.setMaximumSize(hintLabel.getPreferredSize());

		ImageIcon allUserIcon=new ImageIcon(getClass().getResource("/res/alluser.PNG"));
		if(AppContext.getInstance().getConfig().isFeatureEnabled(2011))
		{
			userCountLabel.setIcon(allUserIcon);
		}
		userCountLabel.setText("");
		userCountLabel.setForeground(darkTextColor);
		userCountLabel.setForeground(darkTextColor);

		FlowLayout gl=new FlowLayout(FlowLayout.LEFT);
		gl.setHgap(2);
		gl.setVgap(0);
		// With the rows fixed at 1, GridLayout derives the column count from the number of
		// children, so the two flows added below each take half the row.
		statusPanel.setLayout(new GridLayout(1, 3));
		JPanel p1=new JPanel();
		p1.setLayout(new FlowLayout(FlowLayout.LEFT));
		p1.add(modeLabel);
		p1.add(primaryIpLabel);
		p1.add(secondaryIpLabel);
		p1.add(userCountLabel);
		p1.setBackground(lightColor);
		statusPanel.add(p1);
		final JPanel p=new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.RIGHT));
		p.add(hintLabel);
		p.setBackground(lightColor);
		statusPanel.add(p);

		// Kept in a field so setCompactLayout(true) can reinstate the grid after the collapsed
		// views switched to a null layout.
		mainLayout=new GridLayout(1, 1);
		setLayout(mainLayout);
		this.mainPanel.setLayout(new GridLayout(2, 1));
		mainPanel.add(dockTopPanel);
		Dimension status=statusPanel.getPreferredSize();
		status.height=20;
		statusPanel.setMaximumSize(status);
		mainPanel.add(statusPanel);
		add(mainPanel);
		// A null layout places the icon label explicitly and sizes the panel to exactly the icon.
		collapsedPanel.setLayout(null);

		ImageIcon iconLightning=new ImageIcon(getClass().getResource(AppContext.getInstance().getConfig().getCollapsedIconPath()));
		int iconWidth=iconLightning.getIconWidth();
		int iconHeight=iconLightning.getIconHeight();
		JLabel label=new JLabel(iconLightning);
		collapsedPanel.add(label);
		label.setBounds(0, 0, iconWidth, iconHeight);
		collapsedPanel.setSize(iconWidth, iconHeight);

		// Left non-opaque so the parent paints underneath, which the alpha composite in paint
		// blends over.
		this.setOpaque(false);

	}

	// Sets up icons, the auto-hide timer, the pin toggle, the saved dock style and position, then
	// the layout and the mouse listeners. It must run before updateSize, setMode or
	// setTimerPaused, which use the timer and the font metrics it creates.
	void attachHost(ClientConfig host)
	{
		this.showingCustomPanel=false;
		this.host=host;
		this.buttonMouseListener=new ButtonMouseAdapter(this);
		dockIcon=new ImageIcon(getClass().getResource("/res/tb_dock.gif"));
		this.alwaysOnTopTip= Translator.getInstance().translate(alwaysOnTopLabel);
		this.autoHideTip=Translator.getInstance().translate(autoHideLabel);
		styleButton(dockButton,dockIcon,alwaysOnTopLabel,"Dock");
		undockIcon=new ImageIcon(getClass().getResource("/res/tb_undock.gif"));
		dropdownIcon=new ImageIcon(getClass().getResource("/res/dropdown.gif"));
		popupIcon=new ImageIcon(getClass().getResource("/res/popup.gif"));
		// A repeating 2-second Swing timer; each tick runs autoHideCheck on the event thread.
		autoHideTimer=new Timer(2000,new AutoHideListener(this));
		dockButton.addActionListener(new PinToggleListener(this));
		this.mode=this.host.getOsdDockStyle();
		setLocation(this.host.getOsdDockX(),this.host.getOsdDockY());
		buildLayout();
		addMouseMotionListener(this);
		addMouseListener(this);
		toolBar.addMouseListener(this);
		hintLabel.addMouseListener(this);
		setStatusText("No Signal");
	}

	public void setDockListener(Overlay dockListener)
	{
		this.dockListener=dockListener;
	}

	public void onToolButtonPopup(JButton button)
	{

	}


	//region Public API
	public void addToolButton(JButton button)
	{
		toolBar.add(button);
	}

	public void clearToolButtons()
	{
		toolBar.removeAll();
	}

	// Only floating mode 4 acts at once: losing hover restores the full layout and stops the
	// timer, while gaining hover resumes the timer unless the panel is pinned.
	public void setHovered(boolean hovered)
	{
		this.hovered=hovered;
		// Only take action on hover event in floating mode
		if(getMode()== 4)
		{
			if(!this.hovered)
			{
				setCompactLayout(true);
				setTimerPaused(true);
			} else
			{
				setTimerPaused(pinned);
			}
		}
	}

	public boolean isHovered()
	{
		return hovered;
	}

	public void updateSize(Dimension size)
	{
		// Off the event thread the work is queued through UpdateSizeTask, which calls back with
		// null, so the argument is dropped and the stored maxSize is used instead.
		if(!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new UpdateSizeTask(this));
		} else
		{
			int width=5,height=80;

			// A null size falls back to maxSize, and if none was ever stored nothing changes; a
			// non-null size is stored for later null calls.
			if(size==null)
			{
				size=maxSize;
			}
			if(size==null)
			{
				return;// too early
			} else
				maxSize=size;
			// collect visible button
			if(!showingCustomPanel)
			{
				int count=toolBar.getComponentCount();
				for(int i=0; i < count; i++)
				{
					Component c=toolBar.getComponentAtIndex(i);
					if(!(c instanceof JButton) || !c.isVisible())
						continue;
					width+=c.getPreferredSize().width;
				}

				// The target height comes from the user-count label and is never less than 25
				// pixels.
				Dimension target=primaryIpLabel.getPreferredSize();
				target.height=userCountLabel.getPreferredSize().height;
				if(target.height < 25)
				{
					target.height=25;
				}

				// width of the secondary IP text
				Rectangle2D rect=fontMetrics.getStringBounds(secondaryIpLabel.getText(), null);
				// A measured width of zero selects the single-label branches below.
				int remoteSpeedWidth=(int)rect.getWidth();

				// With labelWidth 150 and reservedWidth 60, buttons making a width of 305 and a
				// secondary width of 80 fit (290 ≤ 305), so the secondary target is 305-60-150 =
				// 95. With a width of 200, the panel grows to 290 and the target is 150.
				if(remoteSpeedWidth > 0)
				{
					if(labelWidth+remoteSpeedWidth+reservedWidth > width)
					{
						width=labelWidth+reservedWidth+remoteSpeedWidth;
						target.width=labelWidth;
					} else
					{
						target.width=width-reservedWidth-labelWidth;
					}
				} else
				{
					// With no secondary text, a width of 305 and labelWidth 150 give a target of
					// 245, which the cap below reduces to labelWidth+50 = 200. A width under 210
					// grows to 210 with a target of 150.
					if(labelWidth+remoteSpeedWidth+reservedWidth > width)
					{
						width=labelWidth+reservedWidth+remoteSpeedWidth;
						target.width=labelWidth;
					} else
					{
						target.width=width-reservedWidth-remoteSpeedWidth;
					}
				}

				// With secondary text, the primary label gets exactly labelWidth and the secondary
				// label gets the target; without it, the primary label takes the capped target and
				// the secondary label shrinks to 0x0.
				if(remoteSpeedWidth > 0)
				{
					secondaryIpLabel.setPreferredSize(target);
					Dimension localSpeedDimension=new Dimension(labelWidth, target.height);
					primaryIpLabel.setPreferredSize(localSpeedDimension);
				} else
				{
					if(target.width > labelWidth+50)
					{
						target.width=labelWidth+50;
					}
					primaryIpLabel.setPreferredSize(target);
					Dimension zeroSize=new Dimension(0, 0);
					secondaryIpLabel.setPreferredSize(zeroSize);
				}
			} else
			{
				width = customPanel.getPreferredSize().width;
				height = customPanel.getPreferredSize().height;
			}
			// Adds 2 pixels, then caps the width 30 pixels below the available width; for example,
			// an available width of 800 caps the panel at 770.
			width+=2;
			if(width > size.width-30)
				width=size.width-30;
			// When not anchored, the panel is resized, the dock rectangles are refit to the new
			// size and setMode reapplies the position for the current mode. When anchored, the
			// icon is only recentered on the current mode's edge.
			if(!anchored)
			{
				setSize(width, height);
				updateDockBounds();
				setMode(getMode());
			} else
			{
				setLocation(computeAnchor(getParent().getSize(), getSize(), getMode()));
			}

			// The saved height is 80 even when a custom panel set another height.
			savedWidth=width;
			savedHeight=80;
			this.validate();
		}
	}

	void updateDockBounds()
	{
		// Without a parent there is nothing to measure, so the previous rectangles are kept, and
		// they are null before the first call.
		if(getParent()==null)
			return;
		// For example, a parent of 800x600 and a panel of 300x80 give a top rectangle at (250,0)
		// and a bottom one at (250,520), each 300x80.
		Point anchorTop=computeAnchor(getParent().getSize(), getSize(), 0);
		Point anchorBottom=computeAnchor(getParent().getSize(), getSize(), 2);
		Dimension dimension=getSize();
		dockTopBounds=new Rectangle(anchorTop);
		dockBottomBounds=new Rectangle(anchorBottom);
		dockTopBounds.setSize(dimension);
		dockBottomBounds.setSize(dimension);
	}

	// Keeps the panel fully inside its parent, and a panel larger than the parent gets the request
	// back unchanged. For example, a parent of 800x600, a panel of 300x80 and a request of
	// (-20,560) give (0,520).
	private Point clampToParent(int requestedX,int requestedY)
	{
		Dimension parentSize = getParent().getSize();
		Dimension componentSize = getSize();
		if(parentSize.width < componentSize.width||parentSize.height<componentSize.height)
		{
			// nowhere to place
		}
		else
		{
			if(requestedX < 0)
				requestedX=0;
			if(requestedY < 0)
				requestedY=0;
			if(requestedX+componentSize.getWidth() > parentSize.getWidth())
			{
				requestedX=(int)(parentSize.getWidth()-componentSize.getWidth()); // right align
			}
			if(requestedY+componentSize.getHeight() > parentSize.getHeight())
			{
				requestedY=(int)(parentSize.getHeight()-componentSize.getHeight());
			}
		}
		return new Point(requestedX,requestedY);
	}
	/**
	 * dragging.
	 */
	@Override
	public void mouseDragged(MouseEvent e)
	{
		e.consume();
		dragging=true;
		setTimerPaused(dragging);
		Dimension parentSize=getParent().getSize();
		Dimension componentSize=getSize();
		Point location=getLocation();
		// Event coordinates are relative to the panel, so adding them to the location and
		// subtracting the offset saved by mousePressed keeps the grab point under the cursor.
		int requestedX=location.x+e.getX()-dragOffsetX;
		int requestedY=location.y+e.getY()-dragOffsetY;
		Point p = clampToParent(requestedX,requestedY);

		int newX=p.x;
		int newY=p.y;
		// Any drag switches to floating mode 4, which clamps the old location before the new
		// clamped location is applied.
		setMode(4);
		setLocation(newX,newY);
		if(dockListener!=null)
			dockListener.onDockMoved(this);
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		e.consume();
	}
	/**
	 * Context menu request hook.
	 */
	void onContextMenuRequest(MouseEvent e)
	{

	}
	//endregion

	@Override
	public void mouseClicked(MouseEvent e)
	{
		int modifier=e.getModifiers();

		// A right-button click anywhere this listener is attached, or any click on the hint icon,
		// goes to the context-menu hook.
		if((modifier & InputEvent.BUTTON3_MASK) > 0)
		{
			this.onContextMenuRequest(e);
		} else if(e.getSource()==hintLabel)
		{
			this.onContextMenuRequest(e);
		}
	}


	@Override
	public void mouseEntered(MouseEvent e)
	{
		if(!hoverEnabled)
			return;
		// Entering a collapsed panel restores the full layout. Reapplying statusText replaces any
		// temporary message still shown in the mode label.
		if(collapsed)
			setCompactLayout(true);
		setTimerPaused(true);
		setStatusText(statusText);
		fadedOut = false;
		repaint(); // for translucency
	}


	@Override
	public void mouseExited(MouseEvent e)
	{
		if(e.getComponent()==toolBar)
			return;
		// The timer resumes unless the panel is pinned, except for a floating panel that is not
		// hovered, which keeps its current timer state.
		if(getMode()!= 4 || hovered)
			setTimerPaused(pinned);
		fadedOut = true;
		repaint(); // for translucency

	}


	@Override
	public void mousePressed(MouseEvent e)
	{
		// The dock rectangles are refreshed at every press, so the snap tests on release use the
		// current sizes; the press point becomes the drag offset.
		updateDockBounds();

		dragOffsetX=e.getX();
		dragOffsetY=e.getY();
	}

	public void toggleHoverEnabled()
	{
		// Disabling hover hides the panel and enabling it shows the panel and stops the timer. On
		// disabling, the timer resumes unless the panel is pinned, except for a floating panel
		// that is not hovered.
		hoverEnabled=!hoverEnabled;
		this.setVisible(hoverEnabled);
		if(hoverEnabled)
		{
			setTimerPaused(true);
		}
		else
		{
			if(getMode()== 4 && !hovered)
				return;
			setTimerPaused(pinned); // resume timer
		}
	}



	@Override
	public void mouseReleased(MouseEvent e)
	{
		if(dragging)
		{
			int x=getX();
			int y=getY();
			Rectangle rect=new Rectangle(x, y, getWidth(), getHeight());
			// The top rectangle is tested first, so a panel that overlaps both docks at the top;
			// setMode then moves it to that edge.
			if(dockTopBounds.intersects(rect))
			{
				setMode(0);
				// auto hide mode
				setTimerPaused(pinned);

			} else if(dockBottomBounds.intersects(rect))
			{
				setMode(2);
				// auto hide mode
				setTimerPaused(pinned);
			} else
			{
				// floating mode
				if(!hovered)
				{
					// When the panel is hovered nothing changes here, so the timer stays stopped
					// from the drag.
					setTimerPaused(true); // pause timer
				}
			}
		} else
		{
			// A plain click on a floating panel resumes the timer (unless pinned) when hovered and
			// stops it otherwise.
			if(getMode()== 4)
			{
				if(hovered)
				{
					setTimerPaused(pinned); // resume timer
				} else
				{
					setTimerPaused(true);
				}
			}
		}
		// Cleared before the listener is notified, so getSnapTarget returns null from then on.
		dragging=false;
		if(dockListener!=null)
			dockListener.onDockMoved(this);
	}

	// Returns the rectangle the panel would snap to if released now: null when not dragging or
	// when over neither, and the top rectangle when over both.
	public Rectangle getSnapTarget()
	{
		int x=getX();
		int y=getY();
		if(!dragging)
			return null;
		Rectangle rect=new Rectangle(x, y, getWidth(), getHeight());
		if(rect.intersects(dockTopBounds))
			return dockTopBounds;
		if(rect.intersects(dockBottomBounds))
			return dockBottomBounds;
		return null;
	}

	// A button already flagged as registered is skipped. Hoverable buttons also get
	// buttonMouseListener, so their enter, exit and right-click events reach the panel.
	public void registerButton(ToolButton toolButton)
	{
		if(toolButton.isRegistered())
			return;// already registered
		ImageIcon icon=new ImageIcon(getClass().getResource(toolButton.iconPath));
		styleButton(toolButton.button,icon,toolButton.tooltip,toolButton.command);
		toolButton.setRegistered(true);
		if(toolButton.hoverable)
			toolButton.button.addMouseListener(buttonMouseListener);
	}

	public void styleButton(JButton btn,ImageIcon icon,String tip,String cmd)
	{
		{
			int w=40,h=40;

			BufferedImage img=new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D dlg=img.createGraphics();

			// Draw background
			dlg.setColor(Color.WHITE);
			dlg.fillRect(0, 0, w, h);

			// Draw icon
			dlg.drawImage(icon.getImage(), 3, 3, icon.getIconWidth(), icon.getIconHeight(), null);

			// Draw border
			dlg.setColor(Color.BLACK);
			dlg.drawRect(0, 1, w-1, h-3);

			ImageIcon icon_h=new ImageIcon(img);

		}

		// Strips border, margin, rollover and focus so that only the icon shows. The later
		// preferred size of the icon's own dimensions replaces the 16x18 size set here.
		btn.setBorder(null);
		btn.setMargin(new Insets(0, 0, 0, 0));
		btn.setRolloverEnabled(false);
		btn.setFocusPainted(false);
		btn.setFocusable(false);
		btn.setPreferredSize(new Dimension(16, 18));
		btn.setText(null);

		btn.setIcon(icon);

		btn.setToolTipText(tip);
		btn.setName(tip);
		btn.setIconTextGap(0);
		btn.setActionCommand(cmd);
		btn.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));

		// A null tooltip leaves the button disabled.
		if(tip==null)
		{
			btn.setEnabled(false);
		}
	} // styleButton

	public void handleDropZoneClick(int x,int y)
	{
		// Only modes 0 and 2 have a drop zone, and only after showCollapsed has built the zones. x
		// and y must be in parent coordinates, and a hit restores the panel only while hover is
		// enabled.
		Rectangle rect=null;
		if(this.getMode()==0)
			rect=topDropZone;
		else if(this.getMode()==2)
			rect=bottomDropZone;
		if(rect!=null && rect.contains(x,y))
		{
			if(hoverEnabled)
			{
				restoreDocked();
				setTimerPaused(true);
			}

		}
	}

	public void setStatusText(String text)
	{
		// The untranslated key is kept so it can be reapplied; the label shows its translation.
		this.statusText=text;
		modeLabel.setText(Translator.getInstance().translate(text));

	}

	public void setSecondaryIp(String ip)
	{
		// Always stored, but the label refreshes only once a primary IP is known.
		this.secondaryIp = ip;
		if(primaryIp.equalsIgnoreCase(""))
			return;
		refreshIpLabel();
	}

	public void setPrimaryIp(String ip)
	{
		// An empty address is ignored, keeping the earlier primary IP.
		if(ip.equalsIgnoreCase(""))
			return;
		this.primaryIp=ip;
		refreshIpLabel();
	}

	public void refreshIpLabel()
	{
		String showIp = primaryIp;
		if(secondaryIp!=null && secondaryIp.length() > 0)
			showIp += "/" + secondaryIp;
		primaryIpLabel.setText(showIp);
		// layout length
		this.labelWidth=(int)fontMetrics.getStringBounds(showIp, null).getWidth()+20+24;
		Dimension pref=primaryIpLabel.getPreferredSize();

		if(labelWidth+reservedWidth > getWidth())
		{
			pref.width=labelWidth;
		} else
		{
			pref.width=getWidth()-reservedWidth;
		}
		primaryIpLabel.setPreferredSize(pref);
	}

	public void setUserCountVisible(boolean visible)
	{
		userCountLabel.setVisible(visible);
	}
	public void setUserCountText(String desc)
	{
		desc="| "+desc;
		userCountLabel.setText(desc);
	}

	public void showTemporaryMessage(String message)
	{
		// The message is shown untranslated. ResumeTimerTask restores the status text after six
		// seconds.
		modeLabel.setText(message);
		messageShowing=true;
		boolean running=autoHideTimer.isRunning();
		autoHideTimer.stop();
		restoreDocked();

		// Stopped again because restoreDocked's updateSize can call setMode, which restarts the
		// timer in modes 0 and 2 when the panel is not pinned.
		autoHideTimer.stop();
		running=autoHideTimer.isRunning();
		Thread resumeTimer=new Thread(new ResumeTimerTask(this));
		resumeTimer.start();

	}
	public JMenuItem findMenuItem(JComponent menu,String name)
	{
		// Searches depth-first by case-insensitive action command, in component order, and enters
		// a JMenu only when its own command doesn't match. Returns null when nothing matches.
		int count=menu.getComponentCount();
		for(int i=0;i<count;i++)
		{
			Component item=menu.getComponent(i);
			// separators and other non-item components are skipped
			if(!(item instanceof JMenuItem))
				continue;
			JMenuItem menuItem=(JMenuItem)item;
			if(name.equalsIgnoreCase(menuItem.getActionCommand()))
			{
				return menuItem;
			}
			else
			if(item instanceof JMenu)
			{
				JMenu submenu=(JMenu)item;
				JMenuItem subitem=findMenuItem(submenu.getPopupMenu(),name);
				if(subitem!=null)
					return subitem;
			}
		}
		return null;
	}

	//region Private API
	// Toggle switches between full size/collapsed icon
	void autoHideCheck()
	{
		// A custom panel blocks auto-hide entirely. A hovered floating panel that is not yet
		// collapsed switches to the config icon, and every other case goes to showCollapsed, which
		// returns early when already anchored.
		if(this.showingCustomPanel)
			return;
		if((getMode()== 4) && hovered)
		{
			if(!collapsed)
			{
				setCompactLayout(false);
			}
		} else
		{
			showCollapsed();
		}
	}

	private void setCompactLayout(boolean full)
	{
		// Passing true puts mainPanel back at the saved size, and passing false swaps in
		// collapsedPanel with a null layout.
		if(showingCustomPanel)
			return;
		if(full) // restore
		{
			removeAll();
			add(mainPanel);
			setLayout(mainLayout);
			setSize(savedWidth, savedHeight);
			collapsed=false;
		} else
		{
			removeAll();
			setLayout(null);
			add(collapsedPanel);
			setSize(collapsedPanel.getSize());
			collapsed=true;

		}

	} // setCompactLayout

	// Leaves the arrow view. The host's translucency settings replace the 0.5 alpha forced by
	// showCollapsed, and clearing anchored lets updateSize resize the panel again rather than only
	// recenter it.
	void restoreDocked()
	{
		// revert translucency (if we change translucency value)
		setTranslucency(host.isTransparentMode(),host.getTransparency());
		anchored=false;
		setCompactLayout(true);
		updateSize(null);

	}

	void showCollapsed()
	{
		// Returns early while anchored. Mode 0 shows the dropdown icon and every other mode shows
		// the popup icon; hovering the icon calls restoreDocked.
		if(anchored)
			return;
		anchored=true;
		removeAll();
		setLayout(null);
		compactPanel.removeAll();
		compactPanel.setLayout(null);
		ImageIcon icon;
		if(getMode()==0)
		{
			icon=dropdownIcon;
		} else
		{
			icon=popupIcon;
		}

		int w=icon.getIconWidth();
		int h=icon.getIconHeight();
		final JLabel label=new JLabel(icon);
		label.addMouseListener(new RestoreOnHoverListener(this));
		setTranslucency(true, 0.5f);
		compactPanel.add(label);
		label.setBounds(0, 0, w, h);
		compactPanel.setSize(w, h);

		// For example, a parent of 800x600 gives 150x5 drop zones at (325,0) and (325,595).
		Dimension range=new Dimension();
		range.width=150;
		range.height=5;

		Point pTop=computeAnchor(getParent().getSize(), range, 0);
		Point pBottom=computeAnchor(getParent().getSize(), range, 2);
		topDropZone=new Rectangle(pTop);
		bottomDropZone=new Rectangle(pBottom);
		topDropZone.setSize(range);
		bottomDropZone.setSize(range);

		add(compactPanel);
		setSize(compactPanel.getSize());
		// With anchored already set, this call only recenters the icon on the current mode's edge.
		updateSize(null);
	}

	void setTimerPaused(boolean paused)
	{
		// Pausing always stops the timer; resuming starts it only after addNotify and only when it
		// isn't already running.
		this.timerPaused=paused;
		if(!paused)
		{
			if(wasAdded)
			{
				if(!autoHideTimer.isRunning())
					autoHideTimer.start();
			}
		}
		else
		{
			autoHideTimer.stop();
		}
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		wasAdded=true;
	}
	//endregion
	//region Getters/Setters

	int getMode()
	{
		return mode;
	}

	void setMode(int mode)
	{
		// Modes 0 and 2 jump to the stored dock rectangle and restart the timer unless the panel
		// is pinned. Mode 4 clamps the current location, and any other value is only stored.
		this.mode=mode;
		if(mode== 0)
		{
			// auto-hide
			setLocation(dockTopBounds.getLocation());
			if(!pinned)
				autoHideTimer.restart();
		} else if(mode== 2)
		{
			setLocation(dockBottomBounds.getLocation());
			if(!pinned)
				autoHideTimer.restart();
		}else if(mode== 4)
		{
			Point loc=new Point(getX(),getY());
			Point clamped = clampToParent(loc.x,loc.y);
			setLocation(clamped);
		}
	}

	/**
	 * Turns translucency on or off.
	 *
	 * @param on True if the dock panel should be translucent while the mouse is not over it.
	 * @param opacity the alpha used while translucent
	 */
	void setTranslucency(boolean on,float opacity)
	{
		this.translucent = on;

		// set the new opacity
		this.opacity=opacity;
		alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, this.opacity);

		repaint();
	}

	@Override
	public void paint(Graphics g)
	{
		if(translucent && !showingCustomPanel)
		{
			// getMousePosition is null when the pointer is not over the panel. Setting the
			// composite before super.paint makes the children draw with that alpha too.
			if(getMousePosition()==null)
				((Graphics2D)g).setComposite(alphaComposite);
		}
		super.paint(g);
	}
	/**
	 * used for custom panel and swap out
	 */
	void showCustomPanel(JPanel panel)
	{
		// restoreDocked and setHovered(false) run while showingCustomPanel is still false, so the
		// full layout is reset before the swap. updateComponentTreeUI then reapplies the look and
		// feel to the new content.
		restoreDocked();
		setHovered(false);
		customPanel=panel;
		removeAll();

		add(panel);
		setSize(panel.getPreferredSize());
		showingCustomPanel=true;
		this.validate();
		this.setVisible(true);
		SwingUtilities.updateComponentTreeUI(this);
	}

	void restoreMainPanel(Dimension max)
	{
		// Clears both view flags so updateSize lays out the main panel again; a null max reuses
		// the stored size.
		anchored=false;
		showingCustomPanel=false;
		removeAll();
		add(mainPanel);
		updateSize(max);
	}

	public void setIpText(String s,Dimension parentMax){
		// Set before updateSize, which measures this text to split the width between the two IP
		// labels.
		secondaryIpLabel.setText(s);
		updateSize(parentMax);
	}

}
