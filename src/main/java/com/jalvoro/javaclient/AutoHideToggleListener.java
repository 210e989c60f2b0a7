package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the always-on-top toggle button.
 * It updates the button icon/tooltip to reflect the current auto-hide state.
 */
class AutoHideToggleListener
    implements ActionListener
{
    final DockPanel panel; // Back-reference to the dock panel

    AutoHideToggleListener(DockPanel panel)
    {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        // The flag is flipped first so the icon, tooltip and timer below all reflect the new
        // state.
        panel.autoHide = !panel.autoHide;

        if (panel.autoHide)
        {
            panel.dockButton.setIcon(panel.alwaysOnTopOnIcon);
            panel.dockButton.setToolTipText(panel.autoHideTip);
        }
        else
        {
            panel.dockButton.setIcon(panel.alwaysOnTopIcon);
            panel.dockButton.setToolTipText(panel.alwaysOnTopTip);
        }

        // Timer pause tracks autoHide, except when dockMode is 4 and the dock is unpinned.
        if ( (panel.dockMode != 4) ||
            panel.pinned)
        {
            panel.setTimerPaused(panel.autoHide);
        }
    }
}
