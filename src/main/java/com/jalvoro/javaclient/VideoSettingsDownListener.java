/*
 * Action listener that hands each event unchanged to handleDown on the VideoSettingsDialog it was
 * constructed with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDownListener implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsDownListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleDown(e);
    }
}
