/*
 * Action listener that hands each event unchanged to handleRight on the VideoSettingsDialog it was
 * constructed with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsRightListener implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsRightListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleRight(e);
    }
}
