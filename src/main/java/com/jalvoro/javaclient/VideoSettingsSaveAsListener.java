/*
 * Action listener that hands each event unchanged to handleSaveAs on the VideoSettingsDialog it
 * was constructed with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsSaveAsListener implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsSaveAsListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleSaveAs(e);
    }
}
