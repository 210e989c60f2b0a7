/*
 * Action listener that hands each event unchanged to handlePreset on the VideoSettingsDialog it
 * was constructed with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsPresetListener implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsPresetListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handlePreset(e);
    }
}
