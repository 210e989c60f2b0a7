/*
 * Shows a small undecorated modal "Please wait ..." box at 180x48, with its text passed through
 * the Translator. Both constructors run the same initDialog and then centre the box over their
 * owner, which is a Dialog in one case and a Frame in the other. The window is registered with the
 * application's window manager.
 */
package com.jalvoro.javaclient;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AutoSyncDialog extends JDialog {
   private JLabel messageLabel;
   private JPanel contentPanel;

   public AutoSyncDialog(Dialog owner) {
      super(owner, "Auto Sync", true);
      this.initDialog();
      this.setLocationRelativeTo(owner);
   }

   public AutoSyncDialog(Frame owner, int progressMax) {
      super(owner, "Auto Sync", true);
      this.initDialog();
      this.setLocationRelativeTo(owner);
   }

   private void initDialog() {
      // Must come before initComponents, because its pack makes the dialog displayable, and
      // setUndecorated then throws IllegalComponentStateException.
      this.setUndecorated(true);
      this.initComponents();
      Toolkit.getDefaultToolkit().getScreenSize();
      // Replaces the untranslated text set in initComponents.
      this.messageLabel.setText(Translator.getInstance().translate("Please wait ..."));
      // Overrides the size that pack chose in initComponents.
      this.setSize(180, 48);
      AppContext.getInstance().getManager().registerWindow(this);
   }

   private void initComponents() {
      this.contentPanel = new JPanel();
      this.messageLabel = new JLabel();
      // 2 is DISPOSE_ON_CLOSE.
      this.setDefaultCloseOperation(2);
      this.setTitle("Auto Sync");
      this.setCursor(new Cursor(0));
      // Axis 2 is BoxLayout.LINE_AXIS, so the panel is laid out along the line.
      this.getContentPane().setLayout(new BoxLayout(this.getContentPane(), 2));
      this.contentPanel.setBorder(BorderFactory.createEtchedBorder());
      this.messageLabel.setText("Please wait ...");
      this.contentPanel.add(this.messageLabel);
      this.getContentPane().add(this.contentPanel);
      this.pack();
   }
}
