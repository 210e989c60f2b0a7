package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Vector;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientSettingsTest {

    @BeforeAll
    static void start() {
        AppContext.initialize();
    }

    @Test
    void settingsAreKeptAndPasswordsEnciphered() {
        ProductConfig product = AppContext.getInstance().getDeviceTag();
        String name = "javaclient" + product.getType() + ".dat";
        ClientSettings settings = AppContext.getInstance().getPreferences();
        Vector hosts = new Vector();
        hosts.add("switch-a");
        hosts.add("switch-b:9001");
        settings.setServerList(hosts);
        settings.setPort("5901");
        settings.setPassword("s3cret");
        settings.setVideoQuality(60);
        settings.save();

        ClientSettings reloaded = new ClientSettings();
        reloaded.load(AppUtils.getTempDirPath() + name, name, product);
        assertEquals(hosts, reloaded.getServerList());
        assertEquals("5901", reloaded.getPort());
        assertEquals("s3cret", reloaded.getPassword());
        assertEquals(60, reloaded.getVideoQuality());
        String stored = Preferences.userRoot().node("com/jalvoro/javaclient/config/" + name).get("Pass", "");
        assertFalse(stored.contains("s3cret"));
    }
}
