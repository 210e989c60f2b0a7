package com.jalvoro.javaclient;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class RecordWindow extends JDialog {

   public JButton recordButton  = new JButton( "Record");
   JButton  doneButton    = new JButton( "Done");
   JButton  cancelButton  = new JButton( "Cancel");
   JButton  showButton    = new JButton( "Show");

   JFrame   helperFrame;
   JFrame ownerFrame;

   static int   stateA;
   static int   stateB;

   RecordWindow self;

   public RecordWindow( JFrame frm, ActionListener listener) {
      super(frm, "Macro", false);

      helperFrame = new JFrame();
      self = this;
      ownerFrame = frm;

      this.recordButton.setMargin(new Insets(0, 0, 0, 0));
      this.doneButton.setMargin(new Insets(0, 0, 0, 0));
      this.cancelButton.setMargin(new Insets(0, 0, 0, 0));
      this.showButton.setMargin(new Insets(0, 0, 0, 0));

      this.recordButton.setBounds(0x0, 0x0, 0x32, 0x19);
      this.doneButton.setBounds(0x32, 0x0, 0x32, 0x19);
      this.cancelButton.setBounds(0x64, 0x0, 0x32, 0x19);
      this.showButton.setBounds(0x96, 0x0, 0x32, 0x19);

      this.recordButton.addActionListener(listener);
      this.recordButton.setActionCommand( "RecordControl");

      this.doneButton.setActionCommand( this.doneButton.getText());
      this.doneButton.addActionListener(listener);
      this.cancelButton.addActionListener(listener);
      this.cancelButton.setActionCommand( this.cancelButton.getText());
      this.showButton.addActionListener(listener);
      this.showButton.setActionCommand( this.showButton.getText() );

      this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      this.setFocusable(true);
      this.getContentPane().setLayout(null);
      this.getContentPane().add(this.recordButton);
      this.getContentPane().add(this.doneButton);
      this.getContentPane().add(this.cancelButton);
      this.getContentPane().add(this.showButton);
      this.setResizable(false);
      this.setSize(210, 60);

      // place the dialog at the top-left corner of the owner
      Rectangle bnds = this.getParent().getBounds();
      int x = bnds.x;
      int y = bnds.y;
      Point lc = new Point(x, y);
      this.setLocation(lc);

      this.addWindowListener(new MacroWindowListener(this));
      AppContext.getInstance().getStore().register(this);

   }

   void hideDialog()
   {
      this.setVisible(false);
      this.ownerFrame.requestFocus();

   }

}
