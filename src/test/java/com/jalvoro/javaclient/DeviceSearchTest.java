package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.jalvoro.stub.StandInSwitch;
import com.main.Main;

import java.awt.Frame;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

// the server dialog's device search (the probe goes to loopback, javaclient.searchAddress) lists the stand-in
class DeviceSearchTest {

    @Test
    void theSearchFindsTheStandIn() throws Exception {
        System.setProperty("javaclient.searchAddress", "127.0.0.1");
        final StandInSwitch sw = new StandInSwitch(0, "admin", "secret", 0x62);
        sw.start();
        Main.main(new String[0]);
        ServerConnectPanel dialog = null;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof ServerConnectPanel && f.isVisible())
                dialog = (ServerConnectPanel) f;
        }
        assertNotNull(dialog, "the server dialog is shown");
        final ServerConnectPanel panel = dialog;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                panel.portField3.setText("" + sw.getLocalPort());
            }
        });

        for (int tries = 0; tries < 150 && panel.tableModel.getRowCount() == 0; tries++)
            Thread.sleep(100);
        assertEquals(1, panel.tableModel.getRowCount(), "one switch answered");
        assertEquals("StandIn-" + sw.getLocalPort(), panel.tableModel.getValueAt(0, 0));
        assertEquals("127.0.0.1(stand-in switch)", panel.tableModel.getValueAt(0, 1));
        assertEquals("Available", panel.tableModel.getValueAt(0, 2));
    }
}
