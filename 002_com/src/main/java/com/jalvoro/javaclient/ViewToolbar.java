package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.Border;

public class ViewToolbar
{
   ToolButton[] buttonDefs = 
   {
      new ToolButton(0, false, false, 
            false, null, "/res/vb_pause.gif", 
            "Pause", "TVPause"),
      new ToolButton(1, false, false, 
            false, null, "/res/vb_backward.gif", 
            "Skip ahead 1 port", "TVSkipNext"),
      new ToolButton(2, false, false, 
            false, null, "/res/vb_forward.gif", 
            "Skip back 1 port", "TVSkipPrev"),
      new ToolButton(3, false, false, 
            false, null, "/res/vb_last.gif", 
            "Skip ahead 4 ports", "TVSkipNextn"),
      new ToolButton(4, false, false, 
            false, null, "/res/vb_first.gif", 
            "Skip back 4 ports", "TVSkipPrevn"),
      new ToolButton(5, false, false, 
            false, null, "/res/vb_decrease.gif", 
            "Show fewer ports", "TVDecrease"),
      new ToolButton(6, false, false, 
            false, null, "/res/vb_increase.gif", 
            "Show more ports", "TVIncrease"),
      new ToolButton(7, false, false, 
            false, null, "/res/vb_4_3.gif", 
            "Keep 4:3 ratio", "TVKeep4_3"),
      new ToolButton(8, false, false, 
            false, null, "/res/vb_exit.gif", 
            "Exit Panel Array Mode", "TVExit"),
   };
   JPanel panel = new JPanel();
   ViewerToolbar controller;
   JToolBar toolBar = new JToolBar();

   boolean initialized = false;
   ActionListener listener;
   ActionListener internalListener;

   boolean hasPanelArray;
   boolean inPanelArrayMode;

   JButton pauseButton = new JButton();
   JButton skipAheadButton = new JButton();
   JButton skipBackButton = new JButton();
   JButton skipAhead4Button = new JButton();
   JButton skipBack4Button = new JButton();
   JButton fewerPortsButton = new JButton();
   JButton morePortsButton = new JButton();
   JButton keep43Button = new JButton();
   JButton exitButton = new JButton();

   private boolean paused;
   
   ImageIcon pauseIcon;
   ImageIcon resumeIcon;

   public static final Color backgroundColor = new Color(247, 247, 247);

   public ViewToolbar(ViewerToolbar controller, ActionListener listener)
   {
      this.controller = controller;
      initialized = false;
      this.listener = listener;

      this.internalListener = new ToolbarActionListener(this);
   }

   void build()
   {
      if (initialized)
         return;

      initialized = true;
      paused = false;

      pauseIcon = new ImageIcon(this.getClass().getResource("/res/vb_pause.gif"));
      resumeIcon = new ImageIcon(this.getClass().getResource("/res/vb_resume.gif"));

      Border border = BorderFactory.createLineBorder(Color.white, 1);

      toolBar.setFloatable(false);
      toolBar.setBackground(backgroundColor);
      toolBar.setBorder(border);
      panel.setBackground(Color.red);
      
      buttonDefs[0].button = pauseButton;
      buttonDefs[1].button = skipAheadButton;
      buttonDefs[2].button = skipBackButton;
      buttonDefs[3].button = skipAhead4Button;
      buttonDefs[4].button = skipBack4Button;
      buttonDefs[5].button = fewerPortsButton;
      buttonDefs[6].button = morePortsButton;
      buttonDefs[7].button = keep43Button;
      buttonDefs[8].button = exitButton;

      for (int i = 0; i < buttonDefs.length; i++) {
         controller.setupButton(buttonDefs[i]);
         
         toolBar.add(buttonDefs[i].button);
         buttonDefs[i].button.addActionListener(internalListener);
         
         if (buttonDefs[i].command.equalsIgnoreCase("TVExit")) {
            exitButton = buttonDefs[i].button;
         }
      }

      int width = buttonDefs.length * 40 + 8;

      panel.setBackground(Color.white);
      panel.add(toolBar);
      panel.setPreferredSize(new Dimension(width, 50));
      
      AppRegistry.getInstance().getManager().applyColors(toolBar);
      AppRegistry.getInstance().getManager().register(toolBar);
   }

   boolean isInitialized() { return initialized; }

   JPanel getPanel() { return panel; }

   public void setModes(boolean bHasPanelArray, boolean bInPanelArrayMode)
   {
      boolean multiview;

      hasPanelArray = bHasPanelArray;
      inPanelArrayMode = bInPanelArrayMode;

      multiview = true;
      if(!hasPanelArray) {
         multiview = false;
      }

      // Only the exit button's tooltip changes with the mode, not its label.
      if (!hasPanelArray && !inPanelArrayMode) {
         exitButton.setToolTipText(Translator.getInstance().translate("Exit Program"));
      }
      else {
         exitButton.setToolTipText(Translator.getInstance().translate("Exit Panel Array Mode"));
      }

      pauseButton.setEnabled(multiview);
      skipAheadButton.setEnabled(multiview);
      skipBackButton.setEnabled(multiview);
      skipAhead4Button.setEnabled(multiview);
      skipBack4Button.setEnabled(multiview);
   }

   public boolean isMultiView()
   {
      if (hasPanelArray || inPanelArrayMode) {
         return true;
      }
      return false;
   }

   void setPaused(boolean pause)
   {
      paused = pause;
      if (paused) {
         pauseButton.setIcon(resumeIcon);
         pauseButton.setToolTipText(Translator.getInstance().translate("Resume"));
      }
      else {
         pauseButton.setIcon(pauseIcon);
         pauseButton.setToolTipText(Translator.getInstance().translate("Pause"));
      }
   }

   void onAction(ActionEvent event)
   {
      if (event.getActionCommand().equals("TVPause")) {
         paused = !paused;
         // Create an ActionEvent with real command "TVPause" or "TVResume"
         if (paused) {
            event = new ActionEvent(
               event.getSource(),
               event.getID(),
               "TVPause");
         }
         else {
            event = new ActionEvent(
               event.getSource(),
               event.getID(),
               "TVResume");
         }

         // Update the pause button.
         setPaused(paused);
      }
      
      if (listener != null)
         listener.actionPerformed(event);
   }

   void release()
   {
      AppRegistry.getInstance().getManager().unregister(toolBar);
   }
}
