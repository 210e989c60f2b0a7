package com.jalvoro.javaclient;

import static com.jalvoro.javaclient.StandInSession.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvoro.stub.StandInSwitch;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the control panel of a session with the stand-in switch: the dock, the customize dialog, About
class ControlPanelTest {

    static StandInSwitch sw;
    static ViewerController session;

    @BeforeAll
    static void connect() throws Exception {
        sw = new StandInSwitch(0, "admin", "secret", 0x62);
        sw.start();
        AppContext.initialize();
        session = StandInSession.connect(sw);
    }

    static void mouse(Component c, int id) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 1, 1, 0, false));
    }

    // the pointer comes to the dock (on its collapsed icon first, where it is collapsed) and leaves it
    static void hoverAndLeave(final ControlToolBar toolbar) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                if (toolbar.iconMode)
                    mouse(toolbar.hiddenPanel.getComponent(0), MouseEvent.MOUSE_ENTERED);
                mouse(toolbar, MouseEvent.MOUSE_ENTERED);
                mouse(toolbar, MouseEvent.MOUSE_EXITED);
            }
        });
    }

    // the ViewerWindow's action for this toolbar command, as a click on the toolbar gives it
    static void command(final String cmd) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                session.viewerWindow.actionPerformed(new ActionEvent(new JButton(), ActionEvent.ACTION_PERFORMED, cmd));
            }
        });
    }

    static <T extends Window> T waitForWindow(Class<T> type) throws InterruptedException {
        for (int tries = 0; tries < 100; tries++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing())
                    return type.cast(w);
            }
            Thread.sleep(100);
        }
        return null;
    }

    static List<Component> all(Container c) {
        List<Component> list = new ArrayList<Component>();
        for (Component k : c.getComponents()) {
            list.add(k);
            if (k instanceof Container)
                list.addAll(all((Container) k));
        }
        return list;
    }

    static AbstractButton button(Container c, String text) {
        for (Component k : all(c)) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
                return (AbstractButton) k;
        }
        return null;
    }

    static boolean toolbarHas(ControlToolBar toolbar, String cmd) {
        for (Component k : toolbar.buttonPanel.getComponents()) {
            if (k instanceof JButton && cmd.equals(((JButton) k).getActionCommand()))
                return true;
        }
        return false;
    }

    // clicks the list entry of this toolbar command in the customize dialog; returns its index
    static int toggleItem(ControlPanelCustomizeDialog dialog, final String cmd) throws Exception {
        final JList list = (JList) all(dialog.getContentPane()).stream().filter(k -> k instanceof JList).findFirst().get();
        final int[] index = { -1 };
        onEdt(new Runnable() {
            public void run() {
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    if (cmd.equals(((DockItem) list.getModel().getElementAt(i)).command))
                        index[0] = i;
                }
                Rectangle cell = list.getCellBounds(index[0], index[0]);
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        cell.x + 5, cell.y + 5, 1, false));
            }
        });
        return index[0];
    }

    static void click(final AbstractButton b) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    static void closed(Window w) throws Exception {
        for (int tries = 0; tries < 50 && w.isShowing(); tries++)
            Thread.sleep(100);
        onEdt(new Runnable() {
            public void run() {
            }
        });
    }

    // the width once the event thread has done what it was doing
    static int width(final Component c) throws Exception {
        final int[] w = new int[1];
        onEdt(new Runnable() {
            public void run() {
                w[0] = c.getWidth();
            }
        });
        return w[0];
    }

    @Test
    void autoHideHidesTheDockAndAlwaysOnTopKeepsIt() throws Exception {
        final ControlToolBar toolbar = session.viewerWindow.getToolbar();
        // docked at the top: shown while the pointer is on it, collapsed to its icon 2 s after it leaves
        hoverAndLeave(toolbar);
        assertFalse(toolbar.iconMode);
        for (int tries = 0; tries < 40 && !toolbar.iconMode; tries++)
            Thread.sleep(100);
        assertTrue(toolbar.iconMode);
        assertEquals(toolbar.dropdownIcon.getIconWidth(), width(toolbar));

        // the dock button turns Always On Top on: the dock stays open after the pointer leaves
        hoverAndLeave(toolbar);
        click(toolbar.dockButton);
        assertEquals("Auto Hide", toolbar.dockButton.getToolTipText());
        hoverAndLeave(toolbar);
        Thread.sleep(3000);
        assertFalse(toolbar.iconMode);
        assertEquals(toolbar.normalWidth, width(toolbar));

        click(toolbar.dockButton);
        assertEquals("Always On Top", toolbar.dockButton.getToolTipText());
    }

    @Test
    void customizeOkAppliesAndSavesTheChoices() throws Exception {
        ControlToolBar toolbar = session.viewerWindow.getToolbar();
        ClientSettings settings = AppContext.getInstance().getPreferences();
        boolean hadSnapshot = toolbarHas(toolbar, "Snapshot");
        boolean transparent = settings.getTransparentMode();
        command("Configuration");
        ControlPanelCustomizeDialog dialog = waitForWindow(ControlPanelCustomizeDialog.class);
        assertNotNull(dialog);
        int snapshot = toggleItem(dialog, "Snapshot");
        click(button(dialog, "Transparent"));
        click(button(dialog, "PNG"));
        click(button(dialog, "OK"));
        closed(dialog);

        assertEquals(!hadSnapshot, toolbarHas(toolbar, "Snapshot"));
        assertEquals(!transparent, settings.getTransparentMode());
        settings.save();
        ProductConfig product = AppContext.getInstance().getDeviceTag();
        String name = "javaclient" + product.getType() + ".dat";
        ClientSettings reloaded = new ClientSettings();
        reloaded.load(AppUtils.getTempDirPath() + name, name, product);
        assertEquals(hadSnapshot ? 0 : 1, reloaded.getButtonVisibles()[snapshot]);
        assertEquals(!transparent, reloaded.getTransparentMode());
        assertEquals(1, reloaded.getSnapFormat());

        // the settings are shared with the other tests: as they were
        settings.getButtonVisibles()[snapshot] = (byte) (hadSnapshot ? 1 : 0);
        settings.setTransparentMode(transparent);
        settings.save();
    }

    @Test
    void customizeCancelChangesNothing() throws Exception {
        ControlToolBar toolbar = session.viewerWindow.getToolbar();
        ClientSettings settings = AppContext.getInstance().getPreferences();
        boolean icon = settings.getIconMode();
        boolean hadZoom = toolbarHas(toolbar, "Zoom");
        command("Configuration");
        ControlPanelCustomizeDialog dialog = waitForWindow(ControlPanelCustomizeDialog.class);
        int zoom = toggleItem(dialog, "Zoom");
        byte before = settings.getButtonVisibles()[zoom];
        click(button(dialog, "Icon"));
        click(button(dialog, "Cancel"));
        closed(dialog);

        assertFalse(dialog.isConfirmed());
        assertEquals(icon, settings.getIconMode());
        assertEquals(before, settings.getButtonVisibles()[zoom]);
        assertEquals(hadZoom, toolbarHas(toolbar, "Zoom"));
    }

    @Test
    void aboutShowsTheProduct() throws Exception {
        ProductConfig product = AppContext.getInstance().getDeviceTag();
        command("About");
        AboutDialog about = waitForWindow(AboutDialog.class);
        assertNotNull(about);
        List<String> texts = new ArrayList<String>();
        ImageIcon logo = null;
        for (Component k : all(about.getContentPane())) {
            if (k instanceof JLabel) {
                texts.add(((JLabel) k).getText());
                if (((JLabel) k).getIcon() != null)
                    logo = (ImageIcon) ((JLabel) k).getIcon();
            }
        }
        assertTrue(texts.contains(product.getProductName() + " JavaClient Version " + product.getVersion()), texts.toString());
        assertTrue(texts.contains(product.getCopyright()), texts.toString());
        assertNotNull(logo);
        assertEquals(new ImageIcon(getClass().getResource(product.getLogoPath())).getIconWidth(), logo.getIconWidth());
        click(button(about, "Ok"));
        closed(about);
        assertFalse(about.isShowing());
    }
}
