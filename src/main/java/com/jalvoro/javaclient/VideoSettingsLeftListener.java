/*
 * Action listener that hands each event unchanged to handleLeft on the VideoSettingsDialog it was
 * constructed with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsLeftListener implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsLeftListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleLeft(e);
    }
}
