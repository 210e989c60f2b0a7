package com.jalvoro.javaclient;

import static com.jalvoro.javaclient.StandInSession.onEdt;
import static com.jalvoro.javaclient.StandInSession.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvoro.stub.BoardSide;
import com.jalvoro.stub.StandInSwitch;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the message board (MessageCenter) against the stand-in switch's board, with its simulated second user
class BoardTest {

    static StandInSwitch sw;
    static ViewerController session;
    static MessageCenter board;

    @BeforeAll
    static void connect() throws Exception {
        sw = new StandInSwitch(0, "admin", "secret", 0x62);
        sw.start();
        AppContext.initialize();
        session = StandInSession.connect(sw);
        board = session.viewerWindow.messageCenter;
        // the toolbar's Message Board
        onEdt(() -> session.viewerWindow.actionPerformed(new ActionEvent(session.viewerWindow, 0, "MessageCenter")));
        for (int i = 0; i < 100 && board.userListModel.size() < 3; i++)
            Thread.sleep(100);
    }

    static String nextEvent(String prefix) throws InterruptedException {
        return nextEvent(prefix, 10000);
    }

    static String nextEvent(String prefix, long millis) throws InterruptedException {
        return StandInSession.nextEvent(sw, e -> e.startsWith(prefix), millis);
    }

    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText())))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static UserEntry user(String name) {
        for (int i = 0; i < board.userListModel.size(); i++) {
            UserEntry u = (UserEntry) board.userListModel.get(i);
            if (u.name.equals(name))
                return u;
        }
        return null;
    }

    static String history() {
        return find(board.getContentPane(), JTextPane.class, null).getText();
    }

    static void send(String text) throws Exception {
        onEdt(() -> {
            find(board.getContentPane(), JTextArea.class, null).setText(text);
            find(board.getContentPane(), JButton.class, "Send").doClick();
        });
    }

    @Test
    void aMessageGoesOutAndTheOtherUsersMessageComesIn() throws Exception {
        assertTrue(board.isVisible());
        assertTrue(user("admin").isSelf());
        assertTrue(user("guest") != null && user("All Users").isAllUsers());

        // to all users (the list starts on "All Users"): the switch has it and sends it back to everyone
        send("hello everyone");
        assertEquals("board message to all from admin: hello everyone", nextEvent("board message"));
        assertTrue(waitFor(() -> history().contains("admin:") && history().contains("hello everyone")));

        // from the guest, privately, while the board is closed: the toolbar shows it
        onEdt(() -> board.setVisible(false));
        BoardSide.of(sw).guestSays("hello admin", true);
        assertTrue(waitFor(() -> history().contains("guest:") && history().contains("hello admin")));
        assertTrue(waitFor(() -> session.viewerWindow.getToolbar().modeLabel.getText().contains("hello admin")));
        onEdt(() -> board.setVisible(true));
    }

    @Test
    void anEmptyMessageIsNotSent() throws Exception {
        // the board answers with a message box and sends nothing
        SwingUtilities.invokeLater(() -> {
            find(board.getContentPane(), JTextArea.class, null).setText("");
            find(board.getContentPane(), JButton.class, "Send").doClick();
        });
        JDialog box = null;
        for (int i = 0; i < 100 && box == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && find((Container) w, JOptionPane.class, null) != null)
                    box = (JDialog) w;
            }
        }
        assertTrue(box != null);
        assertEquals("Please input message with length from 1 to 512 characters.",
                find(box.getContentPane(), JOptionPane.class, null).getMessage());
        final JDialog shown = box;
        onEdt(() -> shown.dispose());
        assertNull(nextEvent("board message to all", 2000));
    }

    @Test
    void occupyingIsSharedWithTheOtherUser() throws Exception {
        // the session's user occupies keyboard, mouse and video, and releases them
        onEdt(() -> board.kvmLockButton.doClick());
        assertEquals("board access admin: kvm", nextEvent("board access"));
        assertTrue(waitFor(() -> user("admin").isKvmLocked()));
        assertFalse(board.kmLockButton.isEnabled());
        onEdt(() -> board.kvmLockButton.doClick());
        assertEquals("board access admin: free", nextEvent("board access"));
        assertTrue(waitFor(() -> !user("admin").isKvmLocked()));

        // the guest occupies keyboard and mouse: the list shows it, the lock buttons are off
        BoardSide.of(sw).guestOccupies(BoardSide.KM);
        assertTrue(waitFor(() -> user("guest").isKmLocked()));
        assertTrue(waitFor(() -> !board.kmLockButton.isEnabled() && !board.kvmLockButton.isEnabled()));
        assertTrue(board.getSummary().contains("guest"));
        BoardSide.of(sw).guestOccupies(0);
        assertTrue(waitFor(() -> !user("guest").isKmLocked()));
    }

    @Test
    void chatTurnedOffHidesIncomingMessages() throws Exception {
        onEdt(() -> board.chatButton.doClick());
        assertEquals("board flags admin: free, chat off", nextEvent("board flags"));
        BoardSide.of(sw).guestSays("are you reading this", false);
        assertTrue(nextEvent("board message from guest") != null);
        Thread.sleep(1000);
        assertFalse(history().contains("are you reading this"));
        onEdt(() -> board.chatButton.doClick());
        assertEquals("board flags admin: free", nextEvent("board flags"));
    }
}
