/*
 * Action listener that hands each event unchanged to handleUp on the VideoSettingsDialog it was
 * built with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsUpListener implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsUpListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleUp(e);
    }
}
