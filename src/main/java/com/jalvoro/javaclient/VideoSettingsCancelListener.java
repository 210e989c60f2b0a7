/*
 * Action listener that hands each event unchanged to handleCancel on the VideoSettingsDialog it
 * was constructed with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsCancelListener implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsCancelListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleCancel(e);
    }
}
