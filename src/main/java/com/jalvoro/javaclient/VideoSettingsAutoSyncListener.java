/*
 * Action listener that passes each event unchanged to handleAutoSync on the VideoSettingsDialog
 * given at construction.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsAutoSyncListener implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsAutoSyncListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleAutoSync(e);
    }
}
