package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ConnectDialog extends ClientFrame
{
   Vector recentHosts = new Vector();
   boolean connected;
   private JLabel serverListLabel;
   private JScrollPane serverTableScroll;
   private JTable serverTable;
   private JLabel ipLabel;
   JComboBox hostCombo;
   private JLabel portLabel;
   JTextField portField;
   private JButton remoteViewButton;
   JButton loginButton;
   private JPanel serverPanel;
   private JScrollPane logScroll;
   private JList logList;
   private DefaultListModel logModel;

   final String[] columnNames = { "Name", "IP", "Status" };

   public void shutdown() 
   {
      super.Initialize(columnNames);

      initComponents();

      // Create and associate list model with JList.
      logModel = new DefaultListModel();
      logList.setModel(logModel);

      // Change background color of the table viewport.
      serverTableScroll.getViewport().setBackground(Color.white);

      // Set the selection mode of the table.
      ListSelectionModel selModel = serverTable.getSelectionModel();
      selModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      serverTable.setColumnSelectionAllowed(false);

      // Set the selection behavior of the selection model.
      serverTable.getSelectionModel().addListSelectionListener(
         new ServerSelectionListener2(this));

      // Set the max number of characters for this TextField.
      portField.setDocument(new LengthLimitedDocument(/*maxchar*/5, 2));
      
      // Put recently connected server IP address into the combo box.
      recentHosts = context.getSettings().getRecentHosts();
      int last = recentHosts.size()-1;
      for (int i = last; i >= 0; i--) 
         hostCombo.addItem((String)recentHosts.get(i));
      if (recentHosts.size() > 0) {
         hostCombo.setSelectedIndex(0);
      }

      hostCombo.setFont(portField.getFont());

      // Put the recently connected server port number into the port field.
      String port = context.getSettings().getLastPort();
      if (port == null || port.length() == 0) 
         port = "9000";
      portField.setText(port);

      // Make the login button the default button.
      getRootPane().setDefaultButton(loginButton);
      loginButton.requestFocus();
      ConnectAction connAction = new ConnectAction(this);

      // Add an action listener for the list of servers.
      setupTable(serverTable, connAction, portField);

      context.getManager().applyColors(getContentPane());
      context.getManager().applyLabels(getContentPane(), true);

      setConnected(false);
   }

   public void refreshUi()
   {
      try {
         context.getManager().applyLabels(getContentPane(), true);

         if (loginButton.isEnabled())
            loginButton.setText(Translator.getInstance().translate("Disconnect", true));
         else
            loginButton.setText(Translator.getInstance().translate("Connect", true));

         SwingUtilities.invokeAndWait(new UiRefreshTask(this, this));
      }
      catch (InterruptedException ignore) { 
      } 
      catch (InvocationTargetException ignore) {
      }
   }

   private void initComponents() {
       serverListLabel = new JLabel();
       serverTableScroll = new JScrollPane();
       serverTable = new JTable();
       serverPanel = new JPanel();
       loginButton = new JButton();
       ipLabel = new JLabel();
       portLabel = new JLabel();
       portField = new JTextField();
       remoteViewButton = new JButton();
       hostCombo = new JComboBox<>();
       logScroll = new JScrollPane();
       logList = new JList<>();


       setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

       serverListLabel.setText("Server List:");

       serverTableScroll.setBorder(BorderFactory.createEtchedBorder());
       serverTableScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

       serverTable.setModel(tableModel);
       serverTable.setShowHorizontalLines(false);
       serverTable.setShowVerticalLines(false);
       serverTable.getTableHeader().setReorderingAllowed(false);
       serverTableScroll.setViewportView(serverTable);

       serverPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Server"));
       serverPanel.setLayout(null);

       loginButton.setFont(loginButton.getFont());
       loginButton.setText("Login");
       getRootPane().setDefaultButton(loginButton);
       loginButton.addActionListener(new LoginListener2(this));
       serverPanel.add(loginButton);
       loginButton.setBounds(10, 90, 130, 23);

       ipLabel.setText("IP:");
       serverPanel.add(ipLabel);
       ipLabel.setBounds(20, 20, 60, 14);

       portLabel.setText("Port:");
       serverPanel.add(portLabel);
       portLabel.setBounds(20, 50, 70, 14);

       serverPanel.add(portField);
       portField.setBounds(90, 50, 220, 20);

       remoteViewButton.setFont(remoteViewButton.getFont());
       remoteViewButton.setText("Switch to remote view");
       remoteViewButton.setEnabled(false);
       remoteViewButton.addActionListener(new RemoteViewListener2(this));
       serverPanel.add(remoteViewButton);
       remoteViewButton.setBounds(150, 90, 160, 23);

       hostCombo.setEditable(true);
       serverPanel.add(hostCombo);
       hostCombo.setBounds(90, 20, 220, 20);

       logScroll.setViewportView(logList);

       GroupLayout layout = new GroupLayout(getContentPane());
       getContentPane().setLayout(layout);
       layout.setHorizontalGroup(
              layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addGroup(layout.createSequentialGroup()
                      .addContainerGap()
                      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                              .addComponent(serverListLabel, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE)
                              .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                      .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                              .addComponent(serverPanel, GroupLayout.PREFERRED_SIZE, 326, GroupLayout.PREFERRED_SIZE)
                                              .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                              .addComponent(logScroll, 0, 0, Short.MAX_VALUE))
                                      .addComponent(serverTableScroll, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 499, GroupLayout.PREFERRED_SIZE)))
                      .addContainerGap())
       );
       layout.setVerticalGroup(
              layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addGroup(layout.createSequentialGroup()
                      .addContainerGap()
                      .addComponent(serverListLabel)
                      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                      .addComponent(serverTableScroll, GroupLayout.PREFERRED_SIZE, 166, GroupLayout.PREFERRED_SIZE)
                      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                              .addGroup(layout.createSequentialGroup()
                                      .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                      .addComponent(serverPanel, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE))
                              .addGroup(layout.createSequentialGroup()
                                      .addGap(19, 19, 19)
                                      .addComponent(logScroll, 0, 0, Short.MAX_VALUE)))
                      .addContainerGap())
       );
       pack();
   }
   
   private void addRecentHost(String newHost)
   {
      int i = 0;
      int sz = recentHosts.size();

      // Search in the recently connected IP list for the given host.
      for (i = 0; i < sz; i++) {
         String host = (String)recentHosts.get(i);
         if (host.equalsIgnoreCase(newHost)) {
            recentHosts.remove(i);
            break;
         }
      }
      
      // Drop the oldest entry once the list holds more than 16 hosts.
      if (recentHosts.size() > 16)
         recentHosts.remove(0);

      recentHosts.add(newHost);
      
      // Put recently connected server IP address into the combo box.
      hostCombo.removeAllItems();
      int last = recentHosts.size()-1;
      for (i = last; i >= 0; i--) 
         hostCombo.addItem((String)recentHosts.get(i));
      hostCombo.setSelectedIndex(0);
   }

   void appendLog(String msg)
   {
      logModel.addElement(msg);
      logList.setSelectedIndex(logModel.getSize()-1);
   }

   public void onLinkClosed(boolean closedByRemote)
   {
      connected = closedByRemote;
      setConnected(closedByRemote);
      appendLog(Translator.getInstance().translate("Link closed by user."));
   }

   @Override
   public void setConnected(boolean connected)
   {
      if (this.connected && !connected) {
         appendLog(Translator.getInstance().translate("Network disconnect.", true));
      }
      this.connected = connected;

      if (connected) {
         appendLog(Translator.getInstance().translate("Server is ready.", true));

         if (permissions.has(2)) {
            remoteViewButton.setEnabled(true);
         }
         else {
            remoteViewButton.setEnabled(false);
         }
         loginButton.setText(Translator.getInstance().translate("Disconnect", true));
         ThreadUtil.setDefaultButtons(getRootPane(), remoteViewButton, loginButton);
      }
      else {
         remoteViewButton.setEnabled(false);
         loginButton.setText(Translator.getInstance().translate("Connect", true));
         ThreadUtil.setDefaultButtons(getRootPane(), loginButton, null);
      }

      remoteViewButton.setText(Translator.getInstance().translate("Switch to remote view", true));
   }

   @Override
   public void logout()
   {
      connected = false;
      setConnected(connected);

      super.logout();
   }

   @Override
   void onTableDoubleClick()
   {
      doConnect(null);
   }

   // This method is called when the user clicks on the connect button.
   void doConnect(ActionEvent e)
   {
      if (!connected) {
         String host = (String)hostCombo.getEditor().getItem();
         String port = portField.getText();

         String destSock = null;
         boolean isLocalTunnel = false;
         int i;
         for (i = 0; i < servers.size(); i++) {
            HostInfo host1 = (HostInfo)servers.get(i);
            if (host1.address.equals(host))
               break;
         }
      
         if (i < servers.size()) {
            HostInfo host1 = (HostInfo)servers.get(i);
            if (host1.flags == 32768) {
               isLocalTunnel = true;
               port = "" + DeviceManager.getInstance().openTunnel(host1.address, Integer.parseInt(host1.port));
               if (Integer.parseInt(port) <= 0) {
                  return;
               }
               host = "127.0.0.1";
               destSock = host1.address;
            }
         }

         boolean debugEnabled = false;
         if (AppRegistry.isDebugEnabled())
            debugEnabled = true;
         int errorCode = login(host, port, debugEnabled, destSock);
         if (errorCode == 0) {
            if (!isLocalTunnel) {
               addRecentHost(host);
               context.getSettings().setRecentHosts(recentHosts);
               context.getSettings().setLastPort(port);
            }

            this.setConnected(true);
         }
         else {
            if (isLocalTunnel) {
               // Close the tunnel opened above.
               DeviceManager.getInstance().closeTunnel(DeviceManager.getInstance().activeTunnel);
            }
            
            if (errorCode == -2)
               appendLog(Translator.getInstance().translate("Cannot connect to server!"));
         }
      }
      else {
         onLinkClosed(false);
         this.logout();
      }
   }

   void onCancel(ActionEvent e)
   {
      startRemoteView();
   }
}
