/*
 * Action listener that hands each event unchanged to handleOk on the VideoSettingsDialog it was
 * built with.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsOkListener implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsOkListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleOk(e);
    }
}
