/*
 * A small "Searching..." window whose actions end the process: the Close button exits with status
 * 0, and displayWindow goes through logout, which first shuts down the connection and disposes the
 * window. shutdown starts the base frame with one search target, marks a pending reset, attaches a
 * throwaway table and text field, and shows the window.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

public class SearchDialog extends BaseFrame {
   String[] searchTargets = new String[]{"test"};
   FileInfo selectedDevice = null;
   private JButton closeButton;
   private JLabel statusLabel;

   public SearchDialog() {
      this.setVisible(false);
      this.initComponents();
      this.setVisible(false);
   }

   public void shutdown() {
      super.initialize(this.searchTargets);
      this.pendingReset = true;
      this.setUpTable(new JTable(), null, new JTextField(), false);
      this.setVisible(true);
   }

   /**
    * updateEntry does nothing here, so devices reported to this frame are never listed.
    */
   @Override
   void updateEntry(FileInfo dev) {
   }

   @Override
   void displayWindow() {
      this.logout();
   }

   @Override
   public void logout() {
      this.connection.shutdown();
      this.dispose();
      AppUtils.exitProcess(0);
   }

   private void initComponents() {
      this.statusLabel = new JLabel();
      this.closeButton = new JButton();
      // 2 is DISPOSE_ON_CLOSE, so closing the window disposes it without going through
      // exitProcess, unlike the Close button.
      this.setDefaultCloseOperation(2);
      this.setTitle("JavaClient");
      this.setResizable(false);
      this.statusLabel.setText("Searching...");
      this.closeButton.setText("Close");
      this.closeButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            SearchDialog.this.onCloseClicked(evt);
         }
      });
      GroupLayout layout = new GroupLayout(this.getContentPane());
      this.getContentPane().setLayout(layout);
      // In these GroupLayout sizes, -2 stands for PREFERRED_SIZE and 32767 for Short.MAX_VALUE,
      // which lets the trailing gaps stretch.
      layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(114, 114, 114).addComponent(this.closeButton)).addGroup(layout.createSequentialGroup().addGap(35, 35, 35).addComponent(this.statusLabel, -2, 243, -2))).addContainerGap(29, 32767)));
      layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(this.statusLabel, -2, 31, -2).addPreferredGap(ComponentPlacement.RELATED, 18, 32767).addComponent(this.closeButton).addContainerGap()));
      this.pack();
   }

   private void onCloseClicked(ActionEvent evt) {
      AppUtils.exitProcess(0);
   }
}
