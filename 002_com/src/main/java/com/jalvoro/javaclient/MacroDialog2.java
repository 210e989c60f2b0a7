/*
 * A small non-modal macro window with Record, Done, Cancel and Show buttons, all reporting to one
 * listener supplied by the caller. Record sends the action command "RecordControl" and the others
 * send their own label, so the listener tells them apart by command. Closing the window only hides
 * it: MacroWindowListener calls hideDialog, which also returns focus to the parent frame.
 */
package com.jalvoro.javaclient;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class MacroDialog2 extends JDialog
{
   public JButton recordButton;
   JButton doneButton;
   JButton cancelButton;
   JButton showButton;
   JFrame spareFrame;
   JFrame parentFrame;
   static int counterOne;
   static int counterTwo;
   MacroDialog2 self;

   public MacroDialog2(JFrame jFrame, ActionListener actionListener)
   {
    super(jFrame, "Macro", false);
    this.recordButton = new JButton("Record");
    this.doneButton = new JButton("Done");
    this.cancelButton = new JButton("Cancel");
    this.showButton = new JButton("Show");
    this.spareFrame = new JFrame();

    this.parentFrame = jFrame;
    this.self = this;
    this.recordButton.setMargin(new Insets(0, 0, 0, 0));
    this.doneButton.setMargin(new Insets(0, 0, 0, 0));
    this.cancelButton.setMargin(new Insets(0, 0, 0, 0));
    this.showButton.setMargin(new Insets(0, 0, 0, 0));

    this.recordButton.addActionListener(actionListener);
    this.recordButton.setActionCommand("RecordControl");
    this.doneButton.setActionCommand(this.doneButton.getText());
    this.doneButton.addActionListener(actionListener);
    this.cancelButton.addActionListener(actionListener);
    this.cancelButton.setActionCommand(this.cancelButton.getText());
    this.showButton.addActionListener(actionListener);
    this.showButton.setActionCommand(this.showButton.getText());
    // The default close does nothing; the window listener added below hides the dialog instead.
    setDefaultCloseOperation(0);
    setFocusable(true);
    // The buttons sit left-aligned in a single flow row.
    getContentPane().setLayout(new FlowLayout(0));
    getContentPane().add(this.recordButton);
    getContentPane().add(this.doneButton);
    getContentPane().add(this.cancelButton);
    getContentPane().add(this.showButton);
    setResizable(false);
    // The dialog opens at the parent frame's top-left corner.
    Rectangle parentBounds = getParent().getBounds();

    int macroX = parentBounds.x;
    int macroY = parentBounds.y;
    setLocation(new Point(macroX, macroY));
    addWindowListener(new MacroWindowListener(this));

    AppRegistry.getInstance().getManager().registerWindow(this);
   }

  /**
   * Hides rather than disposes, so the dialog can be shown again, and gives keyboard focus back to
   * the parent frame.
   */
  void hideDialog()
  {
   setVisible(false);
   parentFrame.requestFocus();
  }
}
