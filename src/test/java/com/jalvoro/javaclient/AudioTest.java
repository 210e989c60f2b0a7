package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvoro.stub.AudioSide;
import com.jalvoro.stub.StandInSwitch;

import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the switch's sound played and the microphone sent, through a session with the stand-in switch;
// Java Sound finds the MemorySoundCard of the tests (this machine has no sound device)
class AudioTest {

    static StandInSwitch sw;
    static ViewerController session;

    @BeforeAll
    static void connect() throws Exception {
        MemorySoundCard.plugIn();
        sw = new StandInSwitch(0, "admin", "secret", 0x62);
        sw.start();
        AppContext.initialize();
        AppContext.getInstance().getPreferences().setAudioMode(1);
        session = StandInSession.connect(sw);
    }

    static String nextEvent(String prefix) throws InterruptedException {
        return StandInSession.nextEvent(sw, e -> e.startsWith(prefix), 10000);
    }

    static void press(final String command) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (DockItem item : session.viewerWindow.getToolbar().getMainItems()) {
                    if (command.equals(item.command))
                        item.button.doClick();
                }
            }
        });
    }

    @Test
    void theSwitchSoundReachesTheLine() throws Exception {
        // the session's start asks for the sound (audio mode 1), the switch sends its tone
        byte[] played = new byte[0];
        for (int tries = 0; tries < 100 && played.length < 1200; tries++) {
            Thread.sleep(100);
            played = MemorySoundCard.played();
        }
        assertTrue(played.length >= 1200, "the player writes the sound to the line");
        assertTrue(AudioSide.of(sw).sentTone(played, 0, 1200), "the line gets the PCM of a tone packet");

        sw.events().clear();
        press("Sound");
        assertEquals("speaker off", nextEvent("speaker "));
    }

    @Test
    void theMicrophoneReachesTheSwitch() throws Exception {
        final ControlToolBar toolbar = session.viewerWindow.getToolbar();
        sw.events().clear();
        press("Microphone");
        assertEquals("microphone on", nextEvent("microphone "));
        assertNotNull(nextEvent("microphone data"));
        // the switch answers state 1: the button shows "Microphone off", its next press turns it off
        for (int tries = 0; tries < 50 && toolbar.isMicrophoneOn(); tries++)
            Thread.sleep(100);
        assertFalse(toolbar.isMicrophoneOn());
        press("Microphone");
        assertEquals("microphone off", nextEvent("microphone "));
        byte[] sent = AudioSide.of(sw).microphoneData();
        byte[] captured = MemorySoundCard.recorded();
        assertTrue(sent.length > 0 && captured.length >= sent.length);
        assertArrayEquals(Arrays.copyOf(captured, sent.length), sent, "the switch gets the captured PCM");
    }

    @Test
    void withoutASoundDeviceThePlayerAndMicrophoneStandStill() {
        MemorySoundCard.plugged = false;
        try {
            AudioPlayer player = new AudioPlayer();
            assertFalse(player.open(22050.0F));
            player.startPlayback();
            assertFalse(player.isAlive());
            player.writeSamples(new byte[] { 0, 0, 1, 2, 3, 4 }, 0, 6);
            AudioCapture microphone = new AudioCapture();
            assertFalse(microphone.prepare(session.viewerWindow.getCommandSender(), 22050.0F));
            microphone.startCapture();
            assertEquals(null, microphone.captureThread);
        } finally {
            MemorySoundCard.plugged = true;
        }
    }
}
