/*
 * Builds the About box: a fixed 420x140 window with absolute layout that holds the build version
 * label and an OK button. The OK click and the window-closing event both end in hide-then-dispose.
 * They reach the private handlers from separate listener classes through the static access$
 * methods. The constructor builds the components first, then overwrites the label text, sizes and
 * registers the window, and centres it over the owner.
 */
package com.jalvoro.javaclient;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDialog extends JDialog {
   private JButton okButton;
   private JLabel placeholderLabel;
   private JPanel labelPanel;
   private JLabel versionLabel;

   public AboutDialog(Frame owner, boolean modal) {
      super(owner, modal);
      // Must run first, because it creates versionLabel and okButton, which the following lines
      // use.
      this.initComponents();
      AppContext.getInstance().getConfig();
      this.versionLabel.setText(" JavaClient Build " + AppContext.getVersion());
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // This centres the box on the screen; for example, a 1920x1080 screen gives (750, 470). The
      // later setLocationRelativeTo moves it over the owner, so only the 420x140 size lasts.
      this.setBounds((screenSize.width - 420) / 2, (screenSize.height - 140) / 2, 420, 140);
      AppContext.getInstance().getManager().registerWindow(this);
      ClientUtils.bindEscapeButton(this.getRootPane(), this.okButton, this.okButton);
      this.setLocationRelativeTo(owner);
   }

   private void initComponents() {
      this.labelPanel = new JPanel();
      this.placeholderLabel = new JLabel();
      this.versionLabel = new JLabel();
      this.okButton = new JButton();
      this.labelPanel.setLayout(new FlowLayout(0));
      this.placeholderLabel.setText("jLabel3");
      this.labelPanel.add(this.placeholderLabel);
      this.setTitle("About");
      this.setResizable(false);
      this.addWindowListener(new AboutWindowListener(this));
      // With a null layout, a component shows only at the bounds set on it below, so pack cannot
      // size the dialog and the constructor's setBounds decides its real size.
      this.getContentPane().setLayout(null);
      this.versionLabel.setFont(new Font("Tahoma", 0, 12));
      this.versionLabel.setText("JavaClient Version V1.0.082");
      this.getContentPane().add(this.versionLabel);
      this.versionLabel.setBounds(80, 20, 240, 30);
      this.versionLabel.getAccessibleContext().setAccessibleName("JavaClient Version V1.0.083");
      this.okButton.setText("Ok");
      this.okButton.addActionListener(new AboutOkListener(this));
      this.getContentPane().add(this.okButton);
      this.okButton.setBounds(320, 20, 70, 23);
      this.pack();
   }

   private void okButtonActionPerformed(ActionEvent event) {
      // Same steps as closeDialog; dispose frees the window's native resources.
      this.setVisible(false);
      this.dispose();
   }

   private void closeDialog(WindowEvent event) {
      this.setVisible(false);
      this.dispose();
   }

   static void access$000(AboutDialog dialog, WindowEvent event) {
      dialog.closeDialog(event);
   }

   static void access$100(AboutDialog dialog, ActionEvent event) {
      dialog.okButtonActionPerformed(event);
   }
}
