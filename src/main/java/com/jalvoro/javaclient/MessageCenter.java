/*
 * A non-modal dialog for text chat between the users of a session and for claiming or releasing
 * the keyboard/mouse (KM) or keyboard/mouse/video (KVM) lock. User actions go out as
 * CommandMessage objects handed to the ViewerFrame taken from the owner window: type 2 carries
 * chat, type 3 switches chat display, and types 4 and 5 change the KVM and KM locks. Incoming
 * commands arrive through addMessage, which rebuilds the user list, appends history text and
 * updates the lock flags read by updateButtons, hasUnread and getSummary. The constructor
 * registers the dialog with the application store and then calls refresh on it.
 */
package com.jalvoro.javaclient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class MessageCenter extends JDialog {

    /**
     * Holds the UserEntry objects shown in userList; a type 1 message clears and refills it.
     */
    public DefaultListModel userListModel = new DefaultListModel();
    public JButton chatButton;
    public JButton kmLockButton;
    public JButton kvmLockButton;
    int selectedId = -1;
    ViewerWindow owner;
    ViewerFrame session;
    boolean chatEnabled = true;
    /**
     * Lock flags say whether any user holds that lock, and occupantId is the holder's id, or -1
     * after a host list with no locks. updateButtons and hasUnread compare occupantId with myId.
     */
    boolean kvmLocked = false;
    boolean kmLocked = false;
    int occupantId = -1;
    /**
     * This user's id and name, taken from the host-list entry marked isSelf; they stay -1 and
     * empty until such a list arrives.
     */
    int myId = -1;
    String myName = "";
    Document messageDoc;
    /**
     * Indexed by CommandMessage.kind for incoming text, while index 0 colours the user's own sent
     * text.
     */
    SimpleAttributeSet styles[];
    /**
     * Returned by getSummary; empty unless another user holds a lock.
     */
    String occupyMessage;

    public MessageCenter(ViewerWindow parent) {
        super(parent, "", false);
        owner = parent;
        session = owner.getCommandSender();
        initComponents();
        userList.setModel(userListModel);
        userList.setCellRenderer(new UserListCellRenderer());
        messageDoc = historyPane.getStyledDocument();
        initStyles();
        occupyMessage = "";

        // change enter key behavior with ctrl-enter 
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        KeyStroke ctrlKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
        Object actionKey = inputArea.getInputMap().get(keyStroke);
        Action newLineAction = (Action)inputArea.getActionMap().get(actionKey);        
        // Ctrl+Enter gets the action key plain Enter had, so it keeps the text area's usual
        // line-break behaviour.
        inputArea.getInputMap().put(ctrlKeyStroke, actionKey); 
        Object sendKey = null;
        sendKey = new SendMessageAction(this);
        inputArea.getInputMap().put(keyStroke, sendKey);

        AppContext.getInstance().getStore().register(this);
        AppContext.getInstance().getStore().refresh(this);
    }

    protected void initStyles() {
        // Seven slots, so an incoming kind outside 0..6 makes styles[msg.kind] in addMessage
        // throw.
        styles = new SimpleAttributeSet[7];
        for (int i = 0; i < styles.length; i++) {
            styles[i] = new SimpleAttributeSet();
        }
        StyleConstants.setForeground(styles[0], Color.blue);
        StyleConstants.setForeground(styles[1], Color.black);
        StyleConstants.setForeground(styles[2], Color.green);
        StyleConstants.setForeground(styles[3], Color.red);
        // The second call on index 3 replaces red, so it ends up pink; index 6 keeps the default
        // colour.
        StyleConstants.setForeground(styles[3], Color.pink);
        StyleConstants.setForeground(styles[5], Color.black);
        StyleConstants.setForeground(styles[4], Color.black);
    }

    private void initComponents() {
        splitPane = new JSplitPane();
        userScroll = new JScrollPane();
        userList = new JList();
        leftPanel = new JPanel();
        inputPanel = new JPanel();
        inputScroll = new JScrollPane();
        inputArea = new JTextArea();
        sendButton = new JButton();
        historyScroll = new JScrollPane();
        historyPane = new JTextPane();
        toolBar = new JToolBar();
        chatButton = new JButton();
        kvmLockButton = new JButton();
        kmLockButton = new JButton();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle("Message Board");
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        getContentPane().setLayout(new BorderLayout(2, 2));

        // The user list goes on the right and the history with the input area on the left, with
        // the divider 300 pixels in.
        splitPane.setDividerLocation(300);
        splitPane.setDividerSize(8);
        splitPane.setForeground(Color.black);
        splitPane.setContinuousLayout(true);
        splitPane.setOneTouchExpandable(true);
        userScroll.setViewportView(userList);

        splitPane.setRightComponent(userScroll);

        leftPanel.setLayout(new BorderLayout(2, 2));

        inputPanel.setLayout(new BorderLayout(2, 2));

        inputArea.setColumns(10);
        inputArea.setRows(3);
        inputScroll.setViewportView(inputArea);

        inputPanel.add(inputScroll, BorderLayout.CENTER);

        sendButton.setText("Send");
        sendButton.addActionListener(new SendButtonListener(this));

        inputPanel.add(sendButton, BorderLayout.EAST);

        leftPanel.add(inputPanel, BorderLayout.SOUTH);

        historyScroll.setViewportView(historyPane);
        leftPanel.add(historyScroll, BorderLayout.CENTER);
        splitPane.setLeftComponent(leftPanel);

        getContentPane().add(splitPane, BorderLayout.CENTER);

        toolBar.setFloatable(false);
        toolBar.setBorderPainted(false);
        chatButton.setIcon(new ImageIcon(getClass().getResource("/res/chaten.PNG")));
        chatButton.setToolTipText("Enable/Disable Chat");
        chatButton.setDisabledIcon(new ImageIcon(getClass().getResource("/res/nochaten.PNG")));
        chatButton.setDisabledSelectedIcon(new ImageIcon(getClass().getResource("/res/nochaten.PNG")));
        chatButton.addActionListener(new ChatToggleListener(this));

        toolBar.add(chatButton);

        kvmLockButton.setIcon(new ImageIcon(getClass().getResource("/res/kvmlock.PNG")));
        kvmLockButton.setToolTipText("Occupy Keyboard/Mouse/Video");
        kvmLockButton.addActionListener(new KvmLockListener(this));

        toolBar.add(kvmLockButton);

        kmLockButton.setIcon(new ImageIcon(getClass().getResource("/res/kmlock.PNG")));
        kmLockButton.setToolTipText("Occupy Keyboard/Mouse");
        kmLockButton.addActionListener(new KmLockListener(this));

        toolBar.add(kmLockButton);

        getContentPane().add(toolBar, BorderLayout.NORTH);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a 488x411 dialog on the screen.
        setBounds((screenSize.width - 488) / 2, (screenSize.height - 411) / 2, 488, 411);
    }

    @SuppressWarnings("empty-statement")
    void toggleKmLock(ActionEvent evt) {
        CommandMessage msg = new CommandMessage();
        msg.type = 5; // lock keyboard/mouse
        msg.id = myId;
        kmLocked = !kmLocked;
        if (kmLocked) {
            msg.state = 1;
        } else {
            msg.state = 0;
        }
        session.handleEvent(msg);
        updateButtons();
        userList.repaint();
    }

    @SuppressWarnings("empty-statement")
    final void toggleKvmLock(ActionEvent evt) {
        CommandMessage msg = new CommandMessage();
        msg.type = 4; // lock keyboard/mouse/video
        msg.id = myId;
        kvmLocked = !kvmLocked;
        if (kvmLocked) {
            msg.state = 1;
        } else {
            msg.state = 0;
        }

        updateButtons();
        userList.repaint();
        session.handleEvent(msg);
    }

    @SuppressWarnings("empty-statement")
    final void toggleChat(ActionEvent evt) {
        CommandMessage msg = new CommandMessage();
        msg.type = 3; // switch chat notification
        msg.id = myId;
        chatEnabled = !chatEnabled;
        if (chatEnabled) {
            msg.state = 1;
        } else {
            msg.state = 0;
        }
        session.handleEvent(msg);
        updateButtons();
        userList.repaint();
    }

    @SuppressWarnings("empty-statement")
    final void sendMessage() {
        String realContent;
        String content = inputArea.getText();
        // Empty text or text over 512 characters is refused with a notice, and nothing is sent.
        if (content.length() == 0 || content.length() > 512) {
            AppUtils.showMessage(this, "Please input message with length from 1 to 512 characters.", "Message", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Object hosts[] = userList.getSelectedValues();
        if (hosts == null || hosts.length == 0) {
            AppUtils.showMessage(this, "Please select user.", "Message", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Every line is indented by two spaces and ended with CRLF, so "hi\nyo" becomes "  hi\r\n
        // yo\r\n".
        realContent = "  " + content;
        realContent = realContent.replaceAll("\n", "\r\n  ");
        realContent += "\r\n";
        CommandMessage msg = new CommandMessage();
        msg.type = 2; // forward message
        msg.id = this.myId;
        msg.recipients = hosts;
        msg.text = realContent;
        session.handleEvent(msg);
        
        boolean isBroadcast = false;
        for (int i = 0; i < hosts.length; i++) {
            // Selected values that are not UserEntry objects play no part in this check.
            if (hosts[i] instanceof UserEntry) {
                UserEntry host = (UserEntry) hosts[i];
                // 255 addresses all users
                if (host.isAllUsers() || (host.id == 255) || (host.id == myId)) {
                    isBroadcast = true;
                    break;
                }
            }
        }
        // show the own message locally when it is not sent to everyone or to oneself
        if (!isBroadcast) {
            try {
                // The local copy puts the sender's name on its own line and uses style 0.
                realContent = myName + ":\r\n" + msg.text;
                messageDoc.insertString(messageDoc.getLength(), realContent, styles[0]);
                scrollHistoryToEnd();
            } catch (BadLocationException ex) {
                Logger.getLogger(MessageCenter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        // Input is cleared only after a send; the early returns above keep the text so it can be
        // corrected.
        inputArea.setText("");
        inputArea.requestFocusInWindow();
    }

    final void onSendClicked(ActionEvent evt) {
        sendMessage();
    }

    public void scrollHistoryToEnd() {
        Document doc = historyPane.getDocument();
        // Moving the caret to the end scrolls the pane to the newest text.
        historyPane.setCaretPosition(doc.getLength());
    }

    public boolean hasUnread() {
        // True only while another user holds the KVM lock; a KM lock alone never counts.
        if (kvmLocked && occupantId != myId) {
            return true;
        }
        return false;
    }

    void updateOccupyMessage(UserEntry host) {
        // Cleared first, so it stays empty unless the host is another user and a lock flag is set.
        // The text is the host's string form plus a translated suffix, and when both flags are set
        // the KM text is written last and wins.
        occupyMessage = "";
        if (kvmLocked && !host.isSelf()) {
            occupyMessage = host + " " + Localizer.getInstance().translate(" occupied KVM.");
        }
        if (kmLocked && !host.isSelf()) {
            occupyMessage = host + " " + Localizer.getInstance().translate(" occupied KM.");
        }
    }

    public String getSummary() {
        return occupyMessage;
    }

    public void updateButtons() {
        // The chat icon is reloaded on each call to match chatEnabled.
        if (chatEnabled) {
            chatButton.setIcon(new ImageIcon(getClass().getResource("/res/chaten.PNG")));
        } else {
            chatButton.setIcon(new ImageIcon(getClass().getResource("/res/nochaten.PNG")));
        }

        // When session.hasFeature(16) is false, both lock buttons end up disabled whatever the
        // lock state.
        boolean enabled = session.hasFeature(16);
        if (!enabled || kvmLocked || kmLocked) {
            boolean hasCtrl = false;
            boolean unlockKVM = false;
            boolean unlockKM = false;
            // Only owner is able to control unlock event
            if (kmLocked || kvmLocked) {
                // If another user holds a lock, both buttons are disabled. If this user owns the
                // KVM lock, only the KVM button is enabled, showing its unlock icon; with only an
                // own KM lock, the KM button behaves the same way. KVM is tested first, so owning
                // both shows the KVM unlock.
                if (occupantId != myId) {
                    hasCtrl = true;
                } else if (kvmLocked) {
                    unlockKVM = true;
                } else if (kmLocked) {
                    unlockKM = true;
                }
            }

            if (!enabled || hasCtrl) {
                kmLockButton.setEnabled(false);
                kvmLockButton.setEnabled(false);
            } else {
                if (unlockKM) {
                    kmLockButton.setEnabled(true);
                    kmLockButton.setIcon(new ImageIcon(getClass().getResource("/res/kmunlock.PNG")));
                    kvmLockButton.setEnabled(false);
                }
                if (unlockKVM) {
                    kmLockButton.setEnabled(false);
                    kvmLockButton.setEnabled(true);
                    kvmLockButton.setIcon(new ImageIcon(getClass().getResource("/res/kvmunlock.PNG")));
                }
            }
        } else {
            // With the feature present and nothing locked, both buttons are enabled and their lock
            // icons restored.
            kmLockButton.setEnabled(true);
            kvmLockButton.setEnabled(true);
            kvmLockButton.setIcon(new ImageIcon(getClass().getResource("/res/kvmlock.PNG")));
            kmLockButton.setIcon(new ImageIcon(getClass().getResource("/res/kmlock.PNG")));
        }

    }

    /**
     * Applies a command from the session to local state. Types 1 to 6 are handled and others are
     * ignored, and each branch that changes a lock calls updateButtons so the toolbar follows.
     */
    void addMessage(CommandMessage msg) {
        switch (msg.type) {
            case 1: { // host list updated
                // A host list replaces all lock state, which the loop below rebuilds from the
                // entries.
                kmLocked = false;
                kvmLocked = false;
                occupantId = -1;
                occupyMessage = "";
                Vector hosts = msg.users;
                userListModel.clear();
                for (int i = 0, count = hosts.size(); i < count; i++) {
                    UserEntry host = (UserEntry) hosts.get(i);
                    userListModel.addElement(host);
                    if (host.isSelf()) {
                        myId = host.id;
                        myName = host.name;
                    }
                    // Occupied and locked both count. Flags are OR-ed across hosts, while
                    // occupantId and the summary come from the last locked host in list order.
                    boolean kvm = host.isKvmOccupied() || host.isKvmLocked();
                    boolean km = host.isKmOccupied() || host.isKmLocked();
                    if (kvm || km) {
                        kvmLocked = kvmLocked || kvm;
                        kmLocked = kmLocked || km;
                        updateOccupyMessage(host);
                        occupantId = host.id;
                    }
                }
                // The first entry becomes the selection, giving sendMessage a recipient by
                // default.
                userList.setSelectedIndex(0);
                updateButtons();
                break;
            }
            case 2: { // incoming chat message
                try {
                    // With chat off the text is not added to the history, but a hidden dialog
                    // still passes it to the toolbar.
                    if (chatEnabled) {
                        messageDoc.insertString(messageDoc.getLength(), msg.text, styles[msg.kind]);
                    }
                } catch (BadLocationException ex) {
                    Logger.getLogger(MessageCenter.class.getName()).log(Level.SEVERE, null, ex);
                }
                if (this.isVisible()) {
                    scrollHistoryToEnd();
                } else {
                    owner.getToolbar().showMessage(msg.text);
                }
                break;
            }
            case 3: // chat notification switched
                repaint();
                break;
            case 4: // keyboard/mouse/video lock changed
                // occupantId is taken from the message even when it carries no host; only the KVM
                // flag is recomputed and the KM flag stays as it was.
                occupantId = msg.id;
                if (msg.host != null) {
                    kvmLocked = msg.host.isKvmOccupied() || msg.host.isKvmLocked();
                    updateOccupyMessage(msg.host);
                }
                updateButtons();
                repaint();
                break;
            case 5: // keyboard/mouse lock changed
                // Same as type 4 but for the KM flag, leaving kvmLocked as it was.
                occupantId = msg.id;
                if (msg.host != null) {
                    kmLocked = msg.host.isKmOccupied() || msg.host.isKmLocked();
                    updateOccupyMessage(msg.host);
                }
                updateButtons();
                repaint();
                break;
            case 6: { // host lock state updated
                // Recomputes both flags from one host without touching occupantId; the block then
                // falls into default, which only breaks.
                if (msg.host != null) {
                    kmLocked = msg.host.isKmOccupied() || msg.host.isKmLocked();
                    kvmLocked = msg.host.isKvmOccupied() || msg.host.isKvmLocked();
                    updateOccupyMessage(msg.host);
                }
                updateButtons();
                repaint();
            }
            default:
                break;
        }
    }
    /**
     * Components are created in initComponents, which the constructor calls before anything reads
     * them.
     */
    private javax.swing.JPanel leftPanel;
    private javax.swing.JPanel inputPanel;
    private javax.swing.JScrollPane userScroll;
    private javax.swing.JScrollPane inputScroll;
    private javax.swing.JScrollPane historyScroll;
    private javax.swing.JSplitPane splitPane;
    private javax.swing.JToolBar toolBar;
    private javax.swing.JButton sendButton;
    private javax.swing.JList userList;
    private javax.swing.JTextPane historyPane;
    private javax.swing.JTextArea inputArea;
}
