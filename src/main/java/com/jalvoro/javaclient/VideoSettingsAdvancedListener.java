/*
 * Action listener that passes each event unchanged to handleAdvanced on the VideoSettingsDialog
 * given at construction.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsAdvancedListener implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsAdvancedListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleAdvanced(e);
    }
}
