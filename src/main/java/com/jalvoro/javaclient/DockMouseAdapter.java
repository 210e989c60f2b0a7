package com.jalvoro.javaclient;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * Handles right-clicks and hover events for the action buttons embedded in
 * the dock, forwarding them to the owning dock panel.
 */
class DockMouseAdapter
    extends MouseAdapter
{
    final DockPanel dock; // Back-reference to the owning dock panel

    DockMouseAdapter(DockPanel dock)
    {
        this.dock = dock;
    }

    public void mouseClicked(MouseEvent event)
    {
        int modifiers;

        super.mouseClicked(event);

        modifiers = event.getModifiers();

        // Only right-clicks on JButton sources go on; BUTTON3_MASK marks the right button, and the
        // instanceof check guards the cast below.
        if ( (event.getSource() instanceof JButton == false) ||
            ( (modifiers & InputEvent.BUTTON3_MASK) <= 0))
        {
            return;
        }

        JButton button = (JButton) event.getSource();
        dock.onButtonClicked(button);
    }

    public void mouseEntered(MouseEvent mouseEvent)
    {
        DockPanel dockPanel;

        // Hover is forwarded to dock.dockPanel, cast to DockPanel; any other type there throws
        // ClassCastException.
        dockPanel = (DockPanel) dock.dockPanel;
        dockPanel.mouseEntered(mouseEvent);

        super.mouseEntered(mouseEvent);
    }

    public void mouseExited(MouseEvent mouseEvent)
    {
        DockPanel dockPanel;

        dockPanel = (DockPanel) dock.dockPanel;
        dockPanel.mouseExited(mouseEvent);

        super.mouseExited(mouseEvent);
    }
}
