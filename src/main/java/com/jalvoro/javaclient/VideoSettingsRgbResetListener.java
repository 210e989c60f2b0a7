/*
 * Action listener that passes each event unchanged to handleRgbReset on the VideoSettingsDialog
 * given at construction.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsRgbResetListener implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsRgbResetListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleRgbReset(e);
    }
}
