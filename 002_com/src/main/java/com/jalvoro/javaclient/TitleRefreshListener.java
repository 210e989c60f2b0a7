/*
 * Refreshes the control panel's border title each time the dialog is shown, once its scroll pane
 * has a laid-out width to measure against.
 */
package com.jalvoro.javaclient;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class TitleRefreshListener extends ComponentAdapter {

    final ControlPanelDialog dialog;

    TitleRefreshListener(ControlPanelDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void componentShown(ComponentEvent e) {
        dialog.updateBorderTitle();
    }
}
