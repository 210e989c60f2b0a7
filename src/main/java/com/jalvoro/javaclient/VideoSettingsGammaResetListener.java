/*
 * Action listener that passes each event unchanged to handleGammaReset on the VideoSettingsDialog
 * given at construction time.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsGammaResetListener implements ActionListener
{
    final VideoSettingsDialog owner;

    VideoSettingsGammaResetListener(VideoSettingsDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.handleGammaReset(e);
    }
}
