/*
 * Implements the floating dock, which switches between an expanded view (button strip above a
 * status label), a logo-only collapsed view, a small trigger icon at the top or bottom edge, and
 * an embedded content panel. attachHost must run first: it reads the dock style and position from
 * ClientSettings and creates the icons, the two-second hide timer and the layout. Pressing records
 * the grab point, dragging moves the panel in free mode 4 clamped to the parent, and releasing
 * snaps it to the top (0) or bottom (2) dock area when it overlaps one. Each timer tick calls
 * updateHidden, which shrinks the dock; setTimerPaused and setDockMode start and stop that timer.
 * Status text is joined from four path fields in updatePathText unless a temporary message is
 * holding the label.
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
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

/**
 * The floating control panel that shows connection status text and the action
 * buttons. It supports always-on-top mode, auto-hide, edge docking and a
 * collapsed trigger mode, and can also show an embedded panel in its place.
 */
public class DockPanel
        extends JPanel
        implements MouseListener, MouseMotionListener
{
    /**
     * Wired in attachHost to AutoHideToggleListener, which flips autoHide and swaps this button's
     * icon and tooltip to match.
     */
    JButton dockButton = new JButton();
    ImageIcon alwaysOnTopIcon;
    ImageIcon alwaysOnTopOnIcon;
    ImageIcon dropdownIcon;
    ImageIcon popupIcon;

    /**
     * True pauses the hide timer wherever setTimerPaused(autoHide) is called and keeps setDockMode
     * from restarting it, so the dock stays expanded.
     */
    boolean autoHide = false;
    /**
     * Matters when dockMode is 4: pinned lets the timer follow autoHide and makes updateHidden
     * shrink only to the logo; unpinned keeps the timer paused.
     */
    boolean pinned = false;
    /**
     * 0 places the panel at the top dock area, 2 at the bottom one, 4 is free placement clamped to
     * the parent; attachHost loads the starting value from the host settings.
     */
    int dockMode;
    boolean dragging = false;

    /**
     * Rectangles of the panel's own size centred on the parent's top and bottom edges, rebuilt by
     * updateDockAreas; they stay null until that first runs with a parent, and setDockMode and
     * mouseReleased read them.
     */
    Rectangle topDockArea;
    Rectangle bottomDockArea;

    OverlayPanel moveListener = null;

    /**
     * 150 by 5 strips centred on the parent's top and bottom edges, built by collapseToIcon;
     * setCursorPosition expands the dock when a point lands in the strip for the current dock
     * mode.
     */
    Rectangle topTrigger;
    Rectangle bottomTrigger;

    /**
     * Where inside the panel the mouse was pressed; mouseDragged subtracts it so the grab point
     * stays under the cursor.
     */
    int dragOffsetX = 0;
    int dragOffsetY = 0;
    /**
     * Created in attachHost with a two-second delay; each tick calls updateHidden, and a Swing
     * Timer repeats until stopped.
     */
    Timer hideTimer;
    JPanel buttonPanel = new JPanel();
    JPanel alwaysOnTopPanel = new JPanel();
    JPanel modePanel = new JPanel();
    JLabel modeLabel = new JLabel("Mode");

    JPanel normalPanel = new JPanel();
    JPanel collapsedPanel = new JPanel();
    JPanel hiddenPanel = new JPanel();

    Border lineBorder = BorderFactory.createLineBorder(AppContext.darkBlue, 1);
    Border emptyBorderTop = BorderFactory.createEmptyBorder(5, 2, 1, 1);
    Border emptyBorderBottom = BorderFactory.createEmptyBorder(1, 0, 2, 0);
    /**
     * Expanded size saved by refreshLayout and reapplied by switchPanel(true); both are 0 until
     * refreshLayout first stores them.
     */
    int normalWidth;
    int normalHeight;
    /**
     * True while the logo-only collapsedPanel is shown; mouseEntered uses it to expand the dock
     * again.
     */
    boolean collapsed;
    MouseAdapter mouseAdapter;
    LayoutManager normalLayout;

    /**
     * Joined by updatePathText as start/middle/end, plus /suffix when showSuffix is set; an empty
     * or null middle is left out.
     */
    String pathEnd;
    String pathStart = "";
    String pathMiddle = "";
    String pathSuffix = "";
    boolean showSuffix = false;
    final String alwaysOnTopLabel = "Always On Top";
    final String autoHideLabel = "Auto Hide";
    String alwaysOnTopTip;
    String autoHideTip;
    /**
     * Set to this panel in the constructor; DockMouseAdapter forwards button hover events through
     * it.
     */
    DockPanel dockPanel;
    Font font = new Font("Default", Font.PLAIN, 12);

    FontMetrics fontMetrics;
    int baseline;

    MenuHoverListener settings = new MenuHoverListener();
    /**
     * True while the edge trigger icon is shown; it makes collapseToIcon return at once and makes
     * refreshLayout re-anchor the panel instead of resizing it.
     */
    boolean iconMode = false;
    ActionListener hideTimerAction;
    /**
     * Set by showMessage so updatePathText leaves the message in place; DockTimerResumeRunnable
     * clears it again.
     */
    boolean suppressText = false;

    /**
     * Becomes true in addNotify; before that, setTimerPaused(false) records the state but does not
     * start the timer.
     */
    boolean displayable = false;
    /**
     * Last value given to setTimerPaused; the runnable started by showMessage restarts the timer
     * only when it is false.
     */
    boolean timerPaused = false;

    /**
     * Computes the anchored location for a child panel inside its parent.
     */
    static Point computeAnchor(Dimension parent, Dimension child, int anchor)
    {
        // Returns null for any anchor other than 0 to 3. Example: parent 800x600, child 200x64,
        // anchor 2 gives ((800 - 200) / 2, 600 - 64) = (300, 536); a child wider than the parent
        // gets a negative x.
        Point point = null;
        Dimension size = parent;

        switch (anchor)
        {
        case 0:
            // Top edge.
            point = new Point((size.width - child.width) / 2, 0);
            break;
        case 1:
            // Left edge.
            point = new Point(0, (size.height - child.height) / 2);
            break;
        case 2:
            // Bottom edge.
            point = new Point((size.width - child.width) / 2,
                    size.height - child.height);
            break;
        case 3:
            // Right edge.
            point = new Point(size.width - child.width,
                    (size.height - child.height) / 2);
            break;
        default:
            break;
        }

        return point;
    }

    /**
     * shown starts true so hover handling is active at once; attachHost still has to run before
     * mouse events arrive, since they use the hide timer it creates.
     */
    public DockPanel()
    {
        dockPanel = this;
        shown = true;
    }

    /**
     * Loads a docking-panel icon resource.
     */
    ImageIcon loadIcon(String resourceName)
    {
        ImageIcon image;

        // Any exception thrown while loading is swallowed here; the failure is printed and null is
        // returned.
        try
        {
            image = new ImageIcon(getClass().getResource(resourceName));
            return image;
        }
        catch (Exception e)
        {
        }

        System.out.println("Load " + resourceName + " failed.");
        return null;
    }

    /**
     * Builds the panel layout: the buttons, status label and collapsed panel.
     */
    void buildLayout()
    {
        ImageIcon icon;

        fontMetrics = new DockFontMetrics(this, font);
        baseline = 0;

        modeLabel.setFont(font);
        buttonPanel.setBackground(AppContext.mediumBlue);
        // Buttons flow left to right with no gaps; refreshLayout adds 1 pixel per visible button,
        // the width of the divider addButton places after each one.
        FlowLayout flowLayout1 = new FlowLayout(FlowLayout.LEFT, 0, 0);
        buttonPanel.setLayout(flowLayout1);
        // The loaded icon is not used.
        icon = loadIcon("/res/Alwtop.gif");
        alwaysOnTopPanel.add(buttonPanel);
        alwaysOnTopPanel.setBackground(AppContext.darkBlue);
        alwaysOnTopPanel.setOpaque(true);
        // A single-cell grid makes the button strip fill the whole panel.
        GridLayout topLayout = new GridLayout(1, 1);

        alwaysOnTopPanel.setLayout(topLayout);

        modePanel.setBackground(Color.white);
        modePanel.setBorder(lineBorder);
        modeLabel.setForeground(Color.black);
        modeLabel.setText("");

        icon = loadIcon("/res/alluser.PNG");
        FlowLayout modeLayout = new FlowLayout(FlowLayout.LEFT);
        modeLayout.setHgap(2);
        modeLayout.setVgap(0);
        modePanel.add(modeLabel);
        modePanel.setLayout(modeLayout);
        modePanel.setBorder(emptyBorderTop);

        // Kept so switchPanel(true) can restore it after the collapsed and trigger views set a
        // null layout.
        normalLayout = new GridLayout(1, 1);
        setLayout(normalLayout);

        // With rows fixed at 2, GridLayout derives the columns as (2 + 2 - 1) / 2 = 1 for two
        // children, so the button strip sits above the status label in two equal rows.
        normalPanel.setLayout(new GridLayout(2, 2));
        normalPanel.add(alwaysOnTopPanel);
        normalPanel.add(modePanel);

        add(normalPanel);

        // Null layout with explicit bounds: the collapsed panel is sized exactly to the device
        // logo, and switchPanel(false) later resizes the dock to that size.
        collapsedPanel.setLayout(null);
        icon = loadIcon(AppContext.getInstance().getDeviceTag().getLogoPath());
        int width = icon.getIconWidth();
        int height = icon.getIconHeight();
        JLabel iconLabel = new JLabel(icon);
        collapsedPanel.add(iconLabel);
        iconLabel.setBounds(0, 0, width, height);
        collapsedPanel.setSize(width, height);

        setOpaque(false);
    }

    /**
     * Attaches the dock to its host settings, loads the icons and builds the layout.
     */
    void attachHost(ClientSettings host)
    {
        ActionListener toggleAction;

        // Cleared so refreshLayout measures the button strip rather than embedded content.
        embedded = false;
        dockHost = host;
        mouseAdapter = new DockMouseAdapter(this);
        alwaysOnTopIcon = new ImageIcon(this.getClass().getResource(
                "/res/Alwtop.gif"));
        alwaysOnTopTip = Localizer.getInstance().getString(alwaysOnTopLabel);
        autoHideTip = Localizer.getInstance().getString(autoHideLabel);
        // Fixes the toggle at 32 by 32 and gives it the "Dock" action command.
        styleButton(dockButton, alwaysOnTopIcon, alwaysOnTopLabel, "Dock", 32);
        alwaysOnTopOnIcon = new ImageIcon(this.getClass().getResource(
                "/res/Alwtopon.gif"));
        dropdownIcon = new ImageIcon(this.getClass().getResource(
                "/res/dropdown.gif"));
        popupIcon = new ImageIcon(this.getClass()
                .getResource("/res/popup.gif"));
        hideTimerAction = new DockHideListener(this);
        // The timer is created stopped; setTimerPaused(false) after addNotify, or setDockMode(0 or
        // 2) while autoHide is false, starts it.
        hideTimer = new Timer(2000, hideTimerAction);

        toggleAction = new AutoHideToggleListener(this);
        dockButton.addActionListener(toggleAction);

        dockMode = dockHost.getOsdDockStyle();

        setLocation(dockHost.getOsdDockX(), dockHost.getOsdDockY());

        buildLayout();
        // The panel also listens on modeLabel and buttonPanel, so presses and hovers over those
        // children reach the same handlers; mouseExited ignores exits reported by buttonPanel.
        modeLabel.addMouseListener(this);
        addMouseMotionListener(this);
        addMouseListener(this);
        buttonPanel.addMouseListener(this);
        // With empty start and middle fields and no suffix, the label reads "/No Signal".
        setPathEnd("No Signal");
    }

    public void attachOverlay(OverlayPanel listener)
    {
        moveListener = listener;
    }

    public void onButtonClicked(JButton button)
    {

    }

    public void addButton(JButton button)
    {
        buttonPanel.add(button);

        // Keep a thin divider beside every added action button.
        JLabel divider = new JLabel();
        divider.setOpaque(true);
        divider.setBackground(AppContext.darkBlue);
        divider.setPreferredSize(new Dimension(1, 32));
        buttonPanel.add(divider);
    }

    public void clearButtons()
    {
        // The dividers added by addButton are removed along with the buttons.
        buttonPanel.removeAll();
    }

    /**
     * Only free mode 4 reacts: unpinning expands the dock and pauses the timer so it stays open,
     * while pinning lets the timer run unless autoHide is set.
     */
    public void setPinned(boolean pinned)
    {
        this.pinned = pinned;
        int dockStyle = getDockMode();

        if (dockStyle == 4)
        {
            if (!this.pinned)
            {
                switchPanel(true);
                setTimerPaused(true);
            }
            else
            {
                setTimerPaused(autoHide);
            }
        }
    }

    public boolean isPinned()
    {
        return pinned;
    }

    public void refreshLayout()
    {
        // 5 and 64 are the starting width and the fixed height of the expanded view.
        int x = 5;
        int y = 64;

        // Off the event thread the work is reposted through invokeLater and this call returns at
        // once.
        if (SwingUtilities.isEventDispatchThread() == false)
        {
            SwingUtilities.invokeLater(new DockLayoutRunnable(this));
            return;
        }

        // Sum the widths of the visible buttons and menu bars.
        if (embedded == false)
        {
            int count = buttonPanel.getComponentCount();

            for (int i = 0; i < count; i++)
            {
                Component component = buttonPanel.getComponent(i);

                if (component instanceof JButton == true)
                {
                    if (component.isVisible())
                    {
                        x += (component.getPreferredSize().width + 1);
                    }
                }
                else if (component instanceof JMenuBar == true)
                {
                    // Menu bars add their width whether visible or not, and without the divider
                    // pixel.
                    x += component.getPreferredSize().width;
                }

                if (count != buttonPanel.getComponentCount())
                {
                    // Components were added or removed meanwhile.
                    return;
                }
            }

            // Example: two visible 27-pixel buttons give 5 + 28 + 28 - 3 = 58.
            x -= 3;
        }
        else
        {
            // Embedded content sets the size itself, height included.
            x = embeddedContent.getPreferredSize().width;
            y = embeddedContent.getPreferredSize().height;
        }

        if (iconMode == false)
        {
            // setDockMode then snaps the panel to the freshly computed dock area, or clamps it in
            // mode 4.
            setSize(x, y);

            updateDockAreas();
            setDockMode(getDockMode());
        }
        else
        {
            Point anchor;

            // In icon mode the panel keeps its trigger size and only moves to the edge named by
            // the dock mode.
            anchor = computeAnchor(getParent().getSize(), getSize(), getDockMode());
            setLocation(anchor);
        }

        // Saved in icon mode too, so switchPanel(true) later restores the expanded width; the
        // height stored is always 64, even when embedded content had another height.
        normalWidth = x;
        normalHeight = 64;

        validate();
    }

    void updateDockAreas()
    {
        if (getParent() == null)
        { // Not added to a parent yet
            return;
        }

        // The areas use the panel's current size, so they go stale after a resize; refreshLayout
        // and mousePressed rebuild them.
        Point anchor = computeAnchor(getParent().getSize(), getSize(), 0);
        Point anchor2 = computeAnchor(getParent().getSize(), getSize(), 2);
        Dimension size = getSize();

        topDockArea = new Rectangle(anchor);
        bottomDockArea = new Rectangle(anchor2);
        topDockArea.setSize(size);
        bottomDockArea.setSize(size);
    }

    /**
     * Clamps one component location so it stays inside the current parent bounds.
     */
    private Point clampToParent(int x, int y)
    {
        Dimension parent = getParent().getSize();
        Dimension self = getSize();

        if ((parent.width < self.width) || (parent.height < self.height))
        {
            // The parent is smaller than the panel, so no clamping is done.
            return new Point(x, y);
        }

        if (x < 0)
        {
            x = 0;
        }
        if (y < 0)
        {
            y = 0;
        }

        // Example: parent 800x600, panel 200x64, requested (700, -10): y is raised to 0, then x is
        // pulled back to 800 - 200 = 600.
        if ((x + self.getWidth()) > parent.getWidth())
        {
            x = (int) (parent.getWidth() - self.getWidth());
        }
        if ((y + self.getHeight()) > parent.getHeight())
        {
            y = (int) (parent.getHeight() - self.getHeight());
        }

        return (new Point(x, y));
    }

    public void mouseDragged(MouseEvent mouseEvent)
    {
        Dimension parentSize1;
        Point parentSize2;
        Dimension size;
        int x;
        int y;

        // Each drag event switches to free mode 4 and pauses the timer; a docked mode is only
        // chosen again on release.
        mouseEvent.consume();
        dragging = true;

        setTimerPaused(dragging);
        parentSize1 = getParent().getSize();
        size = getSize();
        Point point = this.getLocation();

        int i = point.x;
        int j = point.y;

        // New location is the old one plus the cursor's move since the press: location (100,100),
        // press offset (10,5), cursor at (30,5) gives (120,100).
        i += mouseEvent.getX() - dragOffsetX;
        j += mouseEvent.getY() - dragOffsetY;

        parentSize2 = clampToParent(i, j);
        x = parentSize2.x;
        y = parentSize2.y;

        setDockMode(4);
        setLocation(x, y);

        // The attached overlay is told about each move through showRegion.
        if (moveListener != null)
        {
            moveListener.showRegion(this);
        }
    }

    public void mouseMoved(MouseEvent mouseEvent)
    {
        mouseEvent.consume();
    }

    void onRightClick(MouseEvent mouseEvent)
    {
    }

    public void mouseClicked(MouseEvent mouseEvent)
    {
        int modifier;

        modifier = mouseEvent.getModifiers();

        if ((modifier & InputEvent.BUTTON3_MASK) > 0)
        {
            onRightClick(mouseEvent);
        }
    }

    public void mouseEntered(MouseEvent mouseEvent)
    {
        // Ignored while toggleOsd has hidden the dock.
        if (shown == false)
        {
            return;
        }

        if (collapsed)
        {
            // A logo-only dock expands as soon as the pointer enters it.
            switchPanel(true);
        }

        setTimerPaused(true);
        // Re-running the path text restores it unless a message from showMessage is still holding
        // the label.
        setPathEnd(pathEnd);
        mouseOutside = false; // The mouse is now hovering, not outside.
        repaint();
    }

    public void mouseExited(MouseEvent mouseEvent)
    {
        // Exits reported by buttonPanel are ignored; a null event passes this check.
        if ((mouseEvent != null) && (mouseEvent.getComponent() == buttonPanel))
        {
            return;
        }

        // Outside free mode, or when pinned, the timer resumes unless autoHide holds it paused.
        if ((getDockMode() != 4) || pinned)
        {
            setTimerPaused(autoHide);
        }

        mouseOutside = true; // Mark whether the mouse has moved outside
        repaint();
    }

    public void scheduleHide()
    {
        // Runs the hide action at once instead of waiting for a tick, under the same mode and
        // pinned test as mouseExited.
        if ((getDockMode() != 4) || pinned)
        {
            hideTimerAction.actionPerformed(null);
        }

        mouseOutside = true; // Mark whether the mouse has moved outside
        repaint();
    }

    public void mousePressed(MouseEvent mouseEvent)
    {
        // Rebuilding the areas here means mouseReleased compares against areas that match the
        // current parent and panel size.
        updateDockAreas();
        dragOffsetX = mouseEvent.getX();
        dragOffsetY = mouseEvent.getY();
    }

    boolean shown;

    /**
     * Toggles whether the osd is displayed.
     */
    public void toggleOsd()
    {
        // Showing pauses the timer so the dock stays expanded; hiding lets it run in the same
        // cases as mouseExited.
        shown = !shown;
        setVisible(shown);

        if (shown)
        {
            setTimerPaused(true);
        }
        else
        {
            if ((getDockMode() != 4) || pinned)
            {
                setTimerPaused(autoHide);
            }
        }
    }

    public void mouseReleased(MouseEvent mouseEvent)
    {
        final int dockStyle1 = 0;
        final int dockStyle2 = 2;

        if (dragging)
        {
            int x = this.getX();
            int y = this.getY();
            Rectangle rectangle = new Rectangle(x, y, this.getWidth(),
                    this.getHeight());

            // The top area is tested first, so a panel overlapping both snaps to the top; snapping
            // moves the panel and resumes the timer unless autoHide is set.
            if (topDockArea.intersects(rectangle))
            {
                setDockMode(dockStyle1);
                setTimerPaused(autoHide);
            }
            else if (bottomDockArea.intersects(rectangle))
            {
                setDockMode(dockStyle2);
                setTimerPaused(autoHide);
            }
            else
            {
                // The panel stays free; a pinned panel keeps the pause mouseDragged set.
                if (!pinned)
                {
                    setTimerPaused(true);
                }
            }
        }
        else
        {
            // A plain click in free mode re-applies the pin rule without moving the panel.
            if (getDockMode() == 4)
            {
                if (pinned)
                {
                    setTimerPaused(autoHide);
                }
                else
                {
                    setTimerPaused(true);
                }
            }
        }

        // Cleared after the checks above, so getDragTarget returns null from here on.
        dragging = false;

        if (moveListener != null)
        {
            moveListener.showRegion(this);
        }
    }

    public Rectangle getDragTarget()
    {
        Rectangle rectangle;
        int x = this.getX();
        int y = this.getY();

        // Mirrors mouseReleased: returns the area the panel would snap to, top first, or null when
        // not dragging or over neither.
        if (dragging == false)
        {
            return null;
        }

        rectangle = new Rectangle(x, y, this.getWidth(), this.getHeight());

        if (rectangle.intersects(topDockArea))
        {
            return topDockArea;
        }
        else if (rectangle.intersects(bottomDockArea))
        {
            return bottomDockArea;
        }
        else
        {
            return null;
        }
    }

    public void addDockItem(DockItem item)
    {
        // Each item is styled once; items already done are skipped.
        if (item.isDone())
        {
            return;
        }

        ImageIcon icon = null;

        if (item.iconPath != null)
        {
            icon = new ImageIcon(this.getClass().getResource(item.iconPath));
        }

        styleButton(item.button, icon, item.tooltip, item.command, item.width);
        item.setDone(true);

        // Hoverable buttons get the dock's adapter, so entering one pauses the timer just as
        // entering the dock does.
        if (item.hoverable)
        {
            item.button.addMouseListener(mouseAdapter);
        }
    }

    /**
     * Applies the shared visual style used by dock buttons.
     */
    public void styleButton(JButton button, ImageIcon icon, String tooltip,
            String action, int width)
    {
        // Every dock button gets height 32 and the given width, with no border, focus or rollover
        // painting.
        button.setBorder(null);
        button.setBackground(AppContext.mediumBlue);
        button.setFocusPainted(false);
        button.setBorderPainted(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setRolloverEnabled(false);
        button.setFocusable(false);
        button.setPreferredSize(new Dimension(width, 32));
        // Text is cleared so only the icon shows.
        button.setText(null);
        button.setContentAreaFilled(false);

        if (icon != null)
        {
            button.setIcon(icon);
        }

        button.setIconTextGap(0);
        button.setToolTipText(tooltip);
        button.setActionCommand(action);

        // A button without a tooltip is disabled.
        if (tooltip == null)
        {
            button.setEnabled(false);
        }
    }

    public void setCursorPosition(int osdDockPos, int osdDockTransparency)
    {
        Rectangle trigger = null;

        // Only top (0) and bottom (2) modes have a trigger strip; in any other mode this does
        // nothing.
        if (getDockMode() == 0)
        {
            trigger = topTrigger;
        }
        else if (getDockMode() == 2)
        {
            trigger = bottomTrigger;
        }

        // The two arguments are tested as an x, y point against the strip, and only while the dock
        // is shown.
        if ((trigger != null) && trigger.contains(osdDockPos, osdDockTransparency)
                && shown)
        {
            restoreExpanded();
            setTimerPaused(true);
        }
    }

    public void setPathEnd(String path)
    {
        pathEnd = path;
        updatePathText();
    }

    public void setIndicatorText(String path)
    {
        pathMiddle = path;
        updatePathText();
    }

    public void setPathStart(String path)
    {
        pathStart = path;
        updatePathText();
    }

    public void setShowSuffix(boolean show)
    {
        // Each path setter stores its piece and rebuilds the label text at once.
        showSuffix = show;
        updatePathText();
    }

    public void setPathSuffix(String suffix)
    {
        pathSuffix = suffix;
        updatePathText();
    }

    /**
     * Shows a temporary status message in place of the path text.
     */
    public void showMessage(String text)
    {
        // Keeps updatePathText from overwriting the message until the resume runnable clears the
        // flag six seconds later.
        suppressText = true;

        // Stop the auto-hide timer while the message is shown
        if (hideTimer.isRunning())
        {
            hideTimer.stop();
        }

        restoreExpanded();
        // restoreExpanded runs refreshLayout and setDockMode, which can restart the timer, so it
        // is stopped again here.
        if (hideTimer.isRunning())
        {
            hideTimer.stop();
        }
        modeLabel.setText(text);
        modeLabel.setToolTipText(text);
        (new Thread(new DockTimerResumeRunnable(this))).start();
    }

    public JMenuItem findMenuItem(JComponent component, String command)
    {
        return findMenuItem(component, command, false);
    }

    /**
     * Searches direct children in order; a JMenu is itself a JMenuItem, so its own action command
     * is compared before its popup is searched. With remove set, a match is taken out of its
     * container, and a nested match out of the enclosing menu.
     */
    JMenuItem findMenuItem(JComponent component, String command, boolean remove)
    {
        int count;

        count = component.getComponentCount();

        for (int i = 0; i < count; i++)
        {
            Component child = component.getComponent(i);
            if (!(child instanceof JMenuItem))
            {
                continue;
            }
            JMenuItem menuItem = (JMenuItem) child;

            // equalsIgnoreCase returns false when the item has no action command, so such items
            // never match.
            if (command.equalsIgnoreCase(menuItem.getActionCommand()))
            {
                if (remove)
                {
                    component.remove(menuItem);
                }

                return menuItem;
            }
            else if (child instanceof JMenu)
            {
                JMenu menu = (JMenu) child;
                JMenuItem subItem;

                subItem = findMenuItem(menu.getPopupMenu(), command);

                if (subItem != null)
                {
                    if (remove)
                    {
                        menu.remove(subItem);
                    }

                    return subItem;
                }
            }
        }

        return null;
    }

    JMenu findMenu(JComponent component, String command)
    {
        int count;

        // Looks only at JMenu children, recursing into each popup; the first match in child order
        // wins.
        count = component.getComponentCount();

        for (int i = 0; i < count; i++)
        {
            Component child = component.getComponent(i);

            if (child instanceof JMenu)
            {
                JMenu menu = (JMenu) child;

                if (menu.getActionCommand().equalsIgnoreCase(command))
                {
                    return menu;
                }
                else
                {
                    JMenu subMenu = findMenu(menu.getPopupMenu(), command);

                    if (subMenu != null)
                    {
                        return subMenu;
                    }
                }
            }
        }

        return null;
    }

    void updateHidden()
    {
        // Embedded content is never hidden by the timer.
        if (embedded)
        {
            return;
        }

        // Outside pinned free mode the dock shrinks to the edge trigger icon; pinned free mode
        // shrinks only to the logo, and only once.
        if (!(getDockMode() == 4 && pinned))
        {
            collapseToIcon();
            return;
        }

        if (!collapsed)
        {
            switchPanel(false);
        }
    }

    /**
     * Switches between the expanded status layout and the collapsed icon-only layout.
     */
    private void switchPanel(boolean expand)
    {
        // Both branches replace every child, so whatever view was shown, the trigger icon
        // included, is dropped.
        if (embedded)
        {
            return;
        }

        if (expand)
        {
            removeAll();
            add(normalPanel);
            setLayout(normalLayout);
            // Uses the size last saved by refreshLayout.
            setSize(normalWidth, normalHeight);
            collapsed = false;
        }
        else
        {
            removeAll();
            setLayout(null);
            add(collapsedPanel);
            setSize(collapsedPanel.getSize());
            collapsed = true;
        }
    }

    /**
     * Restores the expanded dock view from the collapsed icon-only state.
     */
    void restoreExpanded()
    {
        // Applies the host's dimming settings, replacing the fixed half-opacity dim of the trigger
        // view, then clears iconMode before refreshLayout so it resizes rather than re-anchors.
        setDim(dockHost.getTransparentMode(), dockHost.getTransparencyLevel());

        iconMode = false;
        switchPanel(true);
        refreshLayout();
    }

    /**
     * Collapses the dock into a small clickable trigger for edge docking modes.
     */
    void collapseToIcon()
    {
        ImageIcon icon;
        JLabel label;

        // Repeated timer ticks return here without rebuilding the trigger.
        if (iconMode)
        {
            return;
        }

        iconMode = true;
        removeAll();
        setLayout(null);
        hiddenPanel.removeAll();
        hiddenPanel.setLayout(null);

        // The top dock uses the dropdown icon; every other mode, free mode included, uses the
        // popup icon.
        if (getDockMode() == 0)
        {
            icon = this.dropdownIcon;
        }
        else
        {
            icon = this.popupIcon;
        }

        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        label = new JLabel(icon);
        label.addMouseListener(new DockEntryListener(this));

        // The trigger is dimmed to half opacity; paint applies this only while the pointer is off
        // the panel.
        this.setDim(true, .5f);
        hiddenPanel.add(label);
        label.setBounds(0, 0, w, h);
        hiddenPanel.setSize(w, h);

        Dimension areaSize = new Dimension();

        // Example: a parent of 800x600 gives a top strip at (325, 0) and a bottom strip at (325,
        // 595), each 150 by 5.
        areaSize.width = (int) 150;
        areaSize.height = (int) 5;

        Point topPoint = computeAnchor(getParent().getSize(), areaSize, 0);
        Point bottomPoint = computeAnchor(getParent().getSize(), areaSize, 2);

        topTrigger = new Rectangle(topPoint);
        bottomTrigger = new Rectangle(bottomPoint);
        topTrigger.setSize(areaSize);
        bottomTrigger.setSize(areaSize);

        add(hiddenPanel);
        setSize(hiddenPanel.getSize());
        // With iconMode now true, refreshLayout only moves the trigger to its edge.
        refreshLayout();
    }

    void setTimerPaused(boolean paused)
    {
        timerPaused = paused;

        // Pausing always stops the timer; resuming starts it only after addNotify and only if it
        // is not running, so repeated calls do not reset the countdown.
        if (timerPaused)
        {
            hideTimer.stop();
        }
        else if (displayable)
        {
            if (hideTimer.isRunning() == false)
            {
                hideTimer.start();
            }
        }
    }

    public void addNotify()
    {
        // Runs when the panel gets its native peer; from then on resuming can actually start the
        // timer.
        super.addNotify();
        displayable = true;
    }

    int getDockMode()
    {
        return dockMode;
    }

    void setDockMode(int mode)
    {
        // Docked modes move to the area from updateDockAreas and, unless autoHide is set, restart
        // the two-second countdown from zero; mode 4 only clamps; any other value is just stored.
        dockMode = mode;

        if (mode == 0)
        {
            setLocation(topDockArea.getLocation());

            if (autoHide == false)
            {
                hideTimer.restart();
            }
        }
        else if (mode == 2)
        {
            setLocation(bottomDockArea.getLocation());

            if (autoHide == false)
            {
                hideTimer.restart();
            }
        }
        else if (mode == 4)
        {
            Point point = clampToParent(this.getX(), this.getY());

            setLocation(point);
        }
    }

    /**
     * Set only through setDim; while false, paint never touches alphaComposite, which is null
     * until setDim builds it.
     */
    private boolean dimmed = false;
    private float dimAlpha = 0.5f;
    private boolean mouseOutside = false; // Whether the mouse pointer has left the panel
    AlphaComposite alphaComposite = null;

    void setDim(boolean dimmed, float dimAlpha)
    {
        this.dimmed = dimmed;
        this.dimAlpha = dimAlpha;
        // The composite is rebuilt on each call; SRC_OVER at 0.5 draws the dock at half opacity
        // over what lies behind it.
        alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                (float) this.dimAlpha);
        repaint();
    }

    public void paint(Graphics g)
    {
        // If no panel is embedded and the mouse pointer is outside the dock panel, apply dimming
        if (dimmed && !embedded && getMousePosition() == null)
        {
            // getMousePosition gives null when the pointer is not over the panel; the composite is
            // set before super.paint, so border and children are drawn translucent too.
            Graphics2D g2 = (Graphics2D) g;
            g2.setComposite(alphaComposite);
        }
        super.paint(g);
    }

    /**
     * True from showEmbedded until restoreNormal; while set, updateHidden and switchPanel do
     * nothing and refreshLayout sizes to the content.
     */
    boolean embedded;
    JPanel embeddedContent;

    void showEmbedded(JPanel contentPanel)
    {
        // Expands and unpins first, which in free mode pauses the timer, then replaces every child
        // with the content.
        restoreExpanded();
        setPinned(false);

        embeddedContent = contentPanel;
        removeAll();
        add(contentPanel);
        setSize(contentPanel.getPreferredSize());
        embedded = true;

        validate();
        setVisible(true);
        // Applies the current look and feel to the content that was just added.
        SwingUtilities.updateComponentTreeUI(this);
    }

    void restoreNormal()
    {
        // Clears both special modes before refreshLayout so it measures the button strip and
        // resizes the panel.
        iconMode = false;
        embedded = false;
        removeAll();
        add(normalPanel);
        refreshLayout();
    }

    public void setHintText(String text)
    {
        refreshLayout();
    }

    /**
     * Set by attachHost; restoreExpanded reads the transparency settings from it, so attachHost
     * must run first.
     */
    ClientSettings dockHost;

    /**
     * Rebuilds the dock status text from the current connection path fields.
     */
    public void updatePathText()
    {
        String deviceInfo;

        deviceInfo = pathStart;

        if (pathMiddle != null && pathMiddle.length() > 0)
        {
            // Example: start "Host", middle "", end "Port 1", showSuffix true with suffix "HD"
            // gives "Host/Port 1/HD".
            deviceInfo += "/" + pathMiddle;
        }

        deviceInfo += "/" + pathEnd;

        if (showSuffix)
        {
            deviceInfo += "/" + pathSuffix;
        }

        if (!suppressText)
        {
            modeLabel.setText(deviceInfo);
            // Clearing the tooltip drops the one showMessage set for its message.
            modeLabel.setToolTipText("");
        }
    }
}
