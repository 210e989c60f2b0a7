package com.jalvoro.javaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvoro.stub.LanguageSide;
import com.jalvoro.stub.StandInSwitch;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the language the switch reports relabels the client's open windows through Localizer and Translator
class LanguageTest {

    static StandInSwitch sw;
    static ViewerController session;

    @BeforeAll
    static void connect() throws Exception {
        sw = new StandInSwitch(0, "admin", "secret", 0x62);
        sw.start();
        AppContext.initialize();
        session = StandInSession.connect(sw);
    }

    @Test
    void theSwitchLanguageRelabelsTheToolbarAndIsKept() throws Exception {
        JButton exit = null;
        for (DockItem item : session.viewerWindow.getToolbar().getMainItems()) {
            if ("Exit".equals(item.command))
                exit = item.button;
        }
        assertEquals("Exit", exit.getToolTipText());
        ProductConfig product = AppContext.getInstance().getDeviceTag();
        String name = "javaclient" + product.getType() + ".dat";
        try {
            // the switch reports its menus in Chinese (value 3): the client takes its language 4
            LanguageSide.of(sw).reportLanguage(3);
            for (int tries = 0; tries < 50 && !"\u9000\u51fa".equals(exit.getToolTipText()); tries++)
                Thread.sleep(100);
            assertEquals(4, Localizer.getInstance().getLanguage());
            assertEquals("\u9000\u51fa", exit.getToolTipText());

            // the language is kept in the settings file
            AppContext.getInstance().getPreferences().save();
            Localizer.getInstance().setLanguageId(1);
            new ClientSettings().load(AppUtils.getTempDirPath() + name, name, product);
            assertEquals(4, Localizer.getInstance().getLanguage());
        } finally {
            // the settings file is shared with the other tests: English again
            Localizer.getInstance().setLanguage(1);
            AppContext.getInstance().getPreferences().save();
        }
    }
}
