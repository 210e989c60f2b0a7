package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class MessageBoardDialog extends JDialog {

    RemoteViewerFrame mainFrame;
    ClientController session;

    public DefaultListModel userListModel = new DefaultListModel();

    boolean chatEnabled = true;
    boolean kvmOccupied = false;
    boolean kmOccupied = false;
    int activeUserId = -1;
    int localUserId = -1;
    int lastSelectedId = -1;
    String localUserName = "";
    Document transcript;
    SimpleAttributeSet[] textStyles;
    String occupiedMessage;

    /** Creates new form MessageBoardDialog */
    public MessageBoardDialog(RemoteViewerFrame theMainFrame) {
        super(theMainFrame, "", false);
        this.mainFrame = theMainFrame;
        this.session = this.mainFrame.getRemoteClient();
        initComponents();
        userList.setModel(userListModel);
        userList.setCellRenderer(new DeviceListRenderer());
        this.transcript = transcriptPane.getStyledDocument();
        this.initStyles();
        occupiedMessage = "";
        
        // Enter sends the message, Ctrl+Enter inserts a line break
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0);
        KeyStroke ctrlEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,InputEvent.CTRL_DOWN_MASK);
        Object actionObj = inputArea.getInputMap().get(enter);
        Action action = inputArea.getActionMap().get(actionObj);
        inputArea.getInputMap().put(ctrlEnter,actionObj);
        SendShortcutAction sendAction = new SendShortcutAction(this);
        inputArea.getInputMap().put(enter, sendAction);
        AppRegistry.getInstance().getManager().registerWindow(this);
        AppRegistry.getInstance().getManager().initWindow(this);
       
    }

    protected void initStyles() {
        textStyles = new SimpleAttributeSet[7];
        for (int i = 0; i < textStyles.length; i++) {
            textStyles[i] = new SimpleAttributeSet();
        }
        StyleConstants.setForeground(textStyles[0], Color.blue);
        StyleConstants.setForeground(textStyles[1], Color.black);
        StyleConstants.setForeground(textStyles[2], Color.green);
        StyleConstants.setForeground(textStyles[3], Color.red);
        StyleConstants.setForeground(textStyles[3], Color.pink);
        StyleConstants.setForeground(textStyles[5], Color.black);
        StyleConstants.setForeground(textStyles[4], Color.black);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        splitPane = new javax.swing.JSplitPane();
        userListScroll = new javax.swing.JScrollPane();
        userList = new javax.swing.JList();
        leftPanel = new javax.swing.JPanel();
        inputPanel = new javax.swing.JPanel();
        inputScroll = new javax.swing.JScrollPane();
        inputArea = new javax.swing.JTextArea();
        sendButton = new javax.swing.JButton();
        transcriptScroll = new javax.swing.JScrollPane();
        transcriptPane = new javax.swing.JTextPane();
        toolBar = new javax.swing.JToolBar();
        chatButton = new javax.swing.JButton();
        kvmLockButton = new javax.swing.JButton();
        kmLockButton = new javax.swing.JButton();

        settingsButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Message Board");
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        getContentPane().setLayout(new java.awt.BorderLayout(2, 2));

        splitPane.setDividerLocation(300);
        splitPane.setDividerSize(8);
        splitPane.setForeground(java.awt.Color.black);
        splitPane.setContinuousLayout(true);
        splitPane.setOneTouchExpandable(true);
        userListScroll.setViewportView(userList);

        splitPane.setRightComponent(userListScroll);

        leftPanel.setLayout(new java.awt.BorderLayout(2, 2));

        inputPanel.setLayout(new java.awt.BorderLayout(2, 2));

        inputArea.setColumns(10);
        inputArea.setRows(3);
        inputScroll.setViewportView(inputArea);

        inputPanel.add(inputScroll, java.awt.BorderLayout.CENTER);

        sendButton.setText("Send");
        sendButton.addActionListener(new SendButtonListener(this));

        inputPanel.add(sendButton, java.awt.BorderLayout.EAST);

        leftPanel.add(inputPanel, java.awt.BorderLayout.SOUTH);

        transcriptScroll.setViewportView(transcriptPane);

        leftPanel.add(transcriptScroll, java.awt.BorderLayout.CENTER);

        splitPane.setLeftComponent(leftPanel);

        getContentPane().add(splitPane, java.awt.BorderLayout.CENTER);

        toolBar.setFloatable(false);
        toolBar.setBorderPainted(false);
        chatButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/chaten.PNG"))); // NOI18N
        chatButton.setToolTipText("Enable/Disable Chat");
        chatButton.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("/res/nochaten.PNG"))); // NOI18N
        chatButton.setDisabledSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/res/nochaten.PNG"))); // NOI18N
        chatButton.addActionListener(new ChatToggleListener(this));
        toolBar.add(chatButton);
        kvmLockButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/kvmlock.PNG"))); // NOI18N        
        kvmLockButton.setToolTipText("Occupy Keyboard/Mouse/Video");
        kvmLockButton.addActionListener(new KvmLockListener(this));
        toolBar.add(kvmLockButton);

        kmLockButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/kmlock.PNG"))); // NOI18N

        kmLockButton.setToolTipText("Occupy Keyboard/Mouse");
        kmLockButton.addActionListener(new KmLockListener(this));
        toolBar.add(kmLockButton);

  
        settingsButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/setting.gif"))); // NOI18N
        settingsButton.setToolTipText("Settings");
        settingsButton.setFocusable(false);
        settingsButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        settingsButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        settingsButton.addActionListener(new SettingsListener(this));
        toolBar.add(settingsButton);
        settingsButton.getAccessibleContext().setAccessibleDescription("Settings");
        getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);

        setSize(new java.awt.Dimension(488, 411));
        setLocationRelativeTo(null);
    }

    private void toggleKmLock(ActionEvent event) {
        ServerMessage msg = new ServerMessage();
        msg.code = 5; // KM lock
        msg.offset = localUserId;
        kmOccupied = !kmOccupied;
        if (kmOccupied == true) {
            msg.length = 1;
        } else {
            msg.length = 0;
        }
        session.processMessage(msg);
        refreshButtons();
        this.userList.repaint();
    }

    final void toggleKvmLock(ActionEvent event) {
        ServerMessage msg = new ServerMessage();
        msg.code = 4; // KVM lock
        msg.offset = localUserId;
        kvmOccupied = !kvmOccupied;
        if (kvmOccupied == true) {
            msg.length = 1;
        } else {
            msg.length = 0;
        }
        refreshButtons();
        this.userList.repaint();

        session.processMessage(msg);
    }

    final void toggleChat(ActionEvent event) {
        ServerMessage msg = new ServerMessage();
        msg.code = 3; // chat setting
        msg.offset = localUserId;

        chatEnabled = !chatEnabled;
        if (chatEnabled == true) {
            msg.length = 1;
        } else {
            msg.length = 0;
        }
        session.processMessage(msg);
        refreshButtons();
        this.userList.repaint();
    }

    final void sendMessage() {
        String outone = this.inputArea.getText();
        if (outone.length() == 0 || outone.length() > 512) {
            ThreadUtil.showMessage(this, "Please input message with length from 1 to 512 characters.", "Message", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Object[] targets = this.userList.getSelectedValues();
        if (targets == null || targets.length == 0) {
            ThreadUtil.showMessage(this, "Please select user.", "Message", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        outone = ("  ").concat(outone);
        outone = outone.replaceAll("\n", "\r\n  ");
        outone = outone.concat("\r\n");

        ServerMessage msg = new ServerMessage();
        msg.code = 2; // chat message
        msg.offset = this.localUserId;
        msg.arguments = targets;
        msg.message = outone;

        session.processMessage(msg);
        // the local echo is skipped when the message comes back to this user anyway
        boolean done = false;
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] instanceof ServerInfo) {
                ServerInfo info = (ServerInfo) targets[i];
                if (info.isDirect() || (info.port == 255) || (info.port == this.localUserId)) {
                    done = true;
                    break;
                }
            }
        }
        if (done == false) {
            try {
                String result = (localUserName + ":\r\n").concat(msg.message);
                this.transcript.insertString(this.transcript.getLength(), result, this.textStyles[0]);
                this.scrollTranscriptToEnd();
            } catch (BadLocationException ex) {
                Logger.getLogger(MessageBoardDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        this.inputArea.setText("");
        this.inputArea.requestFocusInWindow();
    }

    // Code for dispatching events from components to event handlers.

    final void onSendAction(java.awt.event.ActionEvent evt) {
        sendMessage();
    }

    final void showSettings(ActionEvent event) {
        javax.swing.JCheckBox createCheck = new javax.swing.JCheckBox(Translator.getInstance().translate("Pop up Message Board when messages received"));
        Config curConfig = this.mainFrame.getConfig();
        if (curConfig.isPopupOnMessage()) {
            createCheck.setSelected(true);
        }
        JOptionPane.showConfirmDialog(this,
                new Object[]{createCheck},
                Translator.getInstance().translate("Settings"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE, null);
        if (createCheck.isSelected()) {
            this.mainFrame.getConfig().setPopupOnMessage(true);
        } else {
            this.mainFrame.getConfig().setPopupOnMessage(false);
        }
    }


    // Variables declaration
    public javax.swing.JButton chatButton;
    public javax.swing.JButton kmLockButton;
    private javax.swing.JPanel inputPanel;
    private javax.swing.JScrollPane inputScroll;
    private javax.swing.JTextArea inputArea;
    private javax.swing.JPanel leftPanel;
    private javax.swing.JButton sendButton;
    public javax.swing.JButton settingsButton;
    private javax.swing.JSplitPane splitPane;
    private javax.swing.JToolBar toolBar;
    private javax.swing.JList userList;
    private javax.swing.JScrollPane userListScroll;
    public javax.swing.JButton kvmLockButton;
    private javax.swing.JTextPane transcriptPane;
    private javax.swing.JScrollPane transcriptScroll;
    // End of variables declaration

    public void scrollTranscriptToEnd() {
        Document temp = this.transcriptPane.getDocument();
        this.transcriptPane.setCaretPosition(temp.getLength());
    }

    public boolean isKvmBlockedByOther() {
        if (this.kvmOccupied == true && this.activeUserId != this.localUserId) {
            return true;
        }
        return false;
    }

    void updateOccupiedMessage(ServerInfo info) {
        this.occupiedMessage = "";
        if (this.kvmOccupied == true && info.isProxy() == false) {
            this.occupiedMessage = info + " " + Translator.getInstance().translate(" occupied KVM.");
        }
        if (this.kmOccupied == true && info.isProxy() == false) {
            this.occupiedMessage = info + " " + Translator.getInstance().translate(" occupied KM.");
        }
    }

    public String getOccupiedMessage() {
        return this.occupiedMessage;
    }

    public synchronized void refreshButtons() {
    	if ( this.chatEnabled ){
    		this.chatButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/chaten.PNG")));
    	}else{
    		this.chatButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/nochaten.PNG")));
    	}
        boolean lockedByOther = false;

        boolean newState = this.session.isChannelEnabled(16);
        if (newState && this.kvmOccupied == false && this.kmOccupied == false) {
            this.kmLockButton.setEnabled(true);
      		this.kvmLockButton.setEnabled(true);
      		this.kvmLockButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/kvmlock.PNG")));
      		this.kmLockButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/kmlock.PNG")));
      		return ;
        }
        boolean lockedByMe = false;
        boolean kvmLockedByMe = false;
        boolean kmLockedByMe = false;
        if (this.kmOccupied == true || this.kvmOccupied == true) {
            if (this.activeUserId != this.localUserId) {
                lockedByOther = true;
            } else {
                lockedByMe = true;
                if (this.kvmOccupied == true) {
                    kvmLockedByMe = true;
                } else if (this.kmOccupied == true) {
                    kmLockedByMe = true;
                }
            }
        }
        if ((newState) && (lockedByOther == false)) {
            if (lockedByMe) {
            	 if ( kmLockedByMe ) {
            		 this.kmLockButton.setEnabled(true);
                     this.kmLockButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/kmunlock.PNG")));
                     this.kvmLockButton.setEnabled(false);
            	 }
            	 if ( kvmLockedByMe  ) {
            		 this.kmLockButton.setEnabled(false);
                     this.kvmLockButton.setEnabled(true);
                     this.kvmLockButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/kvmunlock.PNG")));
            	 }
            }
        } else {
            this.kmLockButton.setEnabled(false);
            this.kvmLockButton.setEnabled(false);
        }
      
    }

    void handleMessage(ServerMessage message) {
        switch (message.code) {
            case 1: { // user list
                this.kmOccupied = false;
                this.kvmOccupied = false;
                this.activeUserId = -1;
                this.occupiedMessage = "";
                Vector temp = message.entries;
                this.userListModel.clear();
                int tempSize = temp.size();
                for (int i = 0; i < tempSize; i++) {
                    ServerInfo oneItem = (ServerInfo) temp.get(i);
                    this.userListModel.addElement(oneItem);

                    if (oneItem.isProxy()) {
                        this.localUserId = oneItem.port;
                        this.localUserName = oneItem.name;
                    }
                    boolean inputSeized = oneItem.isHidden() || oneItem.isTrusted();
                    boolean mediaSeized = oneItem.isSecure() || oneItem.isActive();
                    if (inputSeized || mediaSeized) {
                        this.kvmOccupied = this.kvmOccupied || inputSeized;
                        this.kmOccupied = this.kmOccupied || mediaSeized;
                        this.updateOccupiedMessage(oneItem);
                        this.activeUserId = oneItem.port;
                    }
                }
                this.userList.setSelectedIndex(0);
                this.refreshButtons();
                break;
            }

            case 2: // chat message
                try {
                    if (this.chatEnabled) {
                        this.transcript.insertString(this.transcript.getLength(), message.message, this.textStyles[message.version]);
                    }
                } catch (BadLocationException ex) {
                    Logger.getLogger(MessageBoardDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
                if (message.version != 2) {
                    if ( (  this.mainFrame.getConfig().isPopupOnMessage() ) ) {
                        this.setVisible(true);
                    }
                }
                if ( this.isVisible()) {
                    this.scrollTranscriptToEnd();
                }else{
                	 if ( this.mainFrame.getRemoteClient().isFeatureEnabled(56) ) {
                		 this.mainFrame.getToolbar().showNotification( message.message );
                	 }
                }
                break;
            case 4: // KVM lock
                this.activeUserId = message.offset;
                if (message.server != null) {
                    this.kvmOccupied = (message.server.isHidden() || message.server.isTrusted());
                    this.updateOccupiedMessage(message.server);
                }
                this.refreshButtons();
                this.repaint();
                break;

            case 5: // KM lock
                this.activeUserId = message.offset;
                if (message.server != null) {
                    this.kmOccupied = (message.server.isSecure() || message.server.isActive());
                    this.updateOccupiedMessage(message.server);
                }
                this.refreshButtons();
                this.repaint();
                break;

            case 3: // chat setting
                this.repaint();
                break;

            case 6: // both lock states
                if (message.server != null) {
                    this.kmOccupied = (message.server.isSecure() || message.server.isActive());
                    this.kvmOccupied = (message.server.isHidden() || message.server.isTrusted());
                    this.updateOccupiedMessage(message.server);
                }
                this.refreshButtons();
                this.repaint();
                break;
        }
    }

    // Lets the KM lock listener reach the private handler.
    static void handleKmLockAction(MessageBoardDialog dialog, ActionEvent event) {
        dialog.toggleKmLock(event);
    }
}
