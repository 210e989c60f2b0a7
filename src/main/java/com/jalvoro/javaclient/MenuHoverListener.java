package com.jalvoro.javaclient;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.Timer;

/**
 * Opens a JMenu when the mouse enters it. Once the mouse has left and no item of that menu is
 * armed, it closes all menus. Both changes are reported to the listener as "MouseEntered" and
 * "MouseExited".
 */
public class MenuHoverListener extends MouseAdapter implements ActionListener {

	Timer hoverTimer;
	ActionListener listener;
	Object hoveredComponent;
    boolean menuOpened = false;

	public MenuHoverListener() {
		// The first check runs 500 ms after the mouse leaves. onHoverTimeout always stops the
		// timer, so it does not keep repeating.
		hoverTimer = new Timer(100, this);
		hoverTimer.setInitialDelay(500);
	}

    public void registerListeners(Container ctn) {
        Component[] comp = ctn.getComponents();
        if (ctn instanceof JMenu) {
            // The items of a JMenu live in its popup, so they are reached through
            // getMenuComponents rather than getComponents.
            comp = ((JMenu) ctn).getMenuComponents();
        }
        for (int i = 0; i < comp.length; i++) {
            Component c = comp[i];
            if (c instanceof JMenu) {
                ((JMenu) c).addMouseListener(this);
                registerListeners((JMenu) c);
            } else if (c instanceof JMenuItem) {
                ((JMenuItem) c).addMouseListener(this);
                ((JMenuItem) c).addActionListener(this);
            }
        }
    }

    /**
     * listener is called without a null check, so it must be set before any registered menu
     * receives mouse or action events.
     */
    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        super.mouseEntered(e);
        Object o = e.getSource();
        if (o instanceof JMenu) {
            ActionEvent ae = new ActionEvent(o,
                        0,
                        ((JMenu) o).getActionCommand());
            listener.actionPerformed(ae);
            ((JMenu) o).doClick();
            menuOpened = true;
            // notify
            this.notifyEntered();
        }
        // Entering any registered component cancels a pending close.
        hoverTimer.stop();
    }

    void onHoverTimeout() {
        boolean hasMenuItem = false;
        if (hoveredComponent == null) {
            return; // no components are 'hovered'
        }

        // When the mouse leaves a plain item, the selected path is used to find its menu, so the
        // armed check below covers that menu's items.
        if (!(hoveredComponent instanceof JMenu) && hoveredComponent instanceof JMenuItem) {
            MenuElement[] elems =  MenuSelectionManager.defaultManager().getSelectedPath();
            JMenu parentMenu = null;
            if (elems.length > 1) {
                // 'JMenu' typically is just below the current component
                // in the next path level
                if (elems[1].getComponent() instanceof JMenu) {
                    parentMenu = (JMenu)elems[1].getComponent();
                }
            }
            if (parentMenu != null) {
                // one of the menu items are currently selected,
                // use this as the selected component
                hoveredComponent = parentMenu;
            }
        }

        if (hoveredComponent instanceof JMenu) {
            // determine if any one of pull down menu items are currently
            // hovered
            Component[] comp = ((JMenu) hoveredComponent).getMenuComponents();
            for (int i = 0; i < comp.length; i++) {
                Component c = comp[i];
                if (c instanceof JMenuItem) {
                    if (((JMenuItem) c).isArmed()) {
                        hasMenuItem = true;
                        break;
                    }
                }
            }
        }
        if (!hasMenuItem) {
            // no menu items were found to be hovered
            // close all visible menus
            MenuSelectionManager.defaultManager().clearSelectedPath();
            menuOpened = false;
            // notify
            this.notifyExited();
        }
        hoverTimer.stop();
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // keep track of the hovered component
        hoveredComponent = e.getSource();
        // mouse has exited, check after a few ms
        // to see if a menu item is found to be hovered
        hoverTimer.start();
    }

    /**
     * Timer events carry a null action command, while menu item events carry one. This branch
     * relies on that difference.
     */
    public void actionPerformed(ActionEvent ae) {
        if (ae.getActionCommand() != null) {
            // a menu item was chosen: notify exit to the listener
            this.notifyExited();
            return;
        }
        // called from the timeout
        this.onHoverTimeout();
    }

    public void notifyEntered() {
        ActionEvent ae = new ActionEvent(this,
                    0,
                    "MouseEntered");
        listener.actionPerformed(ae);
    }

    public void notifyExited() {
        ActionEvent ae = new ActionEvent(this,
                    0,
                    "MouseExited");
        listener.actionPerformed(ae);
    }
}
