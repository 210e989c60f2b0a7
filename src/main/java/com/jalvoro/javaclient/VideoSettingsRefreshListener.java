/*
 * Action listener that hands each event unchanged to handleRefreshBox on the VideoSettingsDialog
 * it was constructed with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsRefreshListener implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsRefreshListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleRefreshBox(e);
    }
}
