/*
 * Calls handleWindowClosing on the owning dialog when its window is closing; other window events
 * keep WindowAdapter's empty defaults.
 */
package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class VideoSettingsDialogWindowCloseAdapter extends WindowAdapter
{
    final VideoSettingsDialog owner;

    VideoSettingsDialogWindowCloseAdapter(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    @Override
	public void windowClosing(WindowEvent e)
    {
        owner.handleWindowClosing(e);
    }
}
