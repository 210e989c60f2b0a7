/*
 * Builds a row of nine playback buttons for a control bar and turns their clicks into commands for
 * an outside listener. The constructor defines each button's index, icon, tooltip and command as
 * DockItem entries and creates the JButtons. initToolBar, run once, binds the buttons to those
 * entries by index, registers them with the ControlToolBar and routes clicks through
 * TvToolBarActionListener to dispatch. dispatch makes the pause button a Pause/Resume toggle
 * before forwarding, and setPlaybackState enables the pause and four skip buttons only when ports
 * are present.
 */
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

public class TvToolBar
{

    public TvToolBar(ControlToolBar controltoolbar, ActionListener actionlistener)
    {
        // Array order is fixed: initToolBar assigns buttons[0] the pause button through buttons[8]
        // the exit button, so a new entry needs a matching assignment there.
        buttons = (new DockItem[] {
            new DockItem(0, false, false, false, null, "/res/vb_pause.gif", "Pause", "TVPause", 16), new DockItem(1, false, false, false, null, "/res/vb_backward.gif", "Skip ahead 1 port", "TVSkipNext", 16), new DockItem(2, false, false, false, null, "/res/vb_forward.gif", "Skip back 1 port", "TVSkipPrev", 16), new DockItem(3, false, false, false, null, "/res/vb_last.gif", "Skip ahead 4 ports", "TVSkipNextn", 16), new DockItem(4, false, false, false, null, "/res/vb_first.gif", "Skip back 4 ports", "TVSkipPrevn", 16), new DockItem(5, false, false, false, null, "/res/vb_increase.gif", "Show more ports", "TVIncrease", 16), new DockItem(6, false, false, false, null, "/res/vb_decrease.gif", "Show fewer ports", "TVDecrease", 16), new DockItem(7, false, false, false, null, 
            "/res/vb_4_3.gif", "Keep 4:3 ratio", "TVKeep4_3", 16), new DockItem(8, false, false, false, null, "/res/vb_exit.gif", "Exit Panel Array Mode", "TVExit", 16)
        });
        toolBarPanel = new JPanel();
        toolBar = new JToolBar();
        initialized = false;
        pauseButton = new JButton();
        skipAheadButton = new JButton();
        skipBackButton = new JButton();
        skipAhead4Button = new JButton();
        skipBack4Button = new JButton();
        showMoreButton = new JButton();
        showFewerButton = new JButton();
        keep43Button = new JButton();
        exitButton = new JButton();
        controller = controltoolbar;
        initialized = false;
        listener = actionlistener;
        // Every button click passes through this listener to dispatch, which may rewrite the pause
        // command.
        internalListener = new TvToolBarActionListener(this);
    }

    /**
     * Runs at most once, guarded by initialized; later calls return at once.
     */
    void initToolBar()
    {
        if(initialized)
            return;
        int i = 16;
        initialized = true;
        paused = false;
        pauseIcon = new ImageIcon(getClass().getResource("/res/vb_pause.gif"));
        resumeIcon = new ImageIcon(getClass().getResource("/res/vb_resume.gif"));
        Border border = BorderFactory.createLineBorder(Color.white, 1);
        toolBar.setFloatable(false);
        toolBar.setBackground(Color.white);
        toolBar.setBorder(border);
        toolBarPanel.setBackground(Color.red);
        buttons[0].button = pauseButton;
        buttons[1].button = skipAheadButton;
        buttons[2].button = skipBackButton;
        buttons[3].button = skipAhead4Button;
        buttons[4].button = skipBack4Button;
        buttons[5].button = showMoreButton;
        buttons[6].button = showFewerButton;
        buttons[7].button = keep43Button;
        buttons[8].button = exitButton;
        for(int l = 0; l < buttons.length; l++)
        {
            // Each entry is registered with the ControlToolBar and its button added to the toolbar
            // in array order.
            controller.addDockItem(buttons[l]);
            toolBar.add(buttons[l].button);
            buttons[l].button.addActionListener(internalListener);
            if(buttons[l].command.equalsIgnoreCase("TVExit"))
                exitButton = buttons[l].button;
        }

        // Width allows 16 pixels per button plus 8: with 9 buttons, 9 × 16 + 8 = 152 wide by 40
        // high.
        int j = buttons.length * i + 8;
        int k = 40;
        toolBarPanel.setBackground(Color.white);
        toolBarPanel.add(toolBar);
        toolBarPanel.setPreferredSize(new Dimension(j, k));
    }

    boolean isInitialized()
    {
        return initialized;
    }

    JPanel getPanel()
    {
        return toolBarPanel;
    }

    /**
     * flag says ports are present, flag1 says panel-array mode is on. The pause and four skip
     * buttons are enabled only when ports are present, and the exit tooltip reads Exit Program
     * only when both flags are false; for example (false, true) disables skipping yet keeps Exit
     * Panel Array Mode. The show more, show fewer and 4:3 buttons are left as they are.
     */
    public void setPlaybackState(boolean flag, boolean flag1)
    {
        hasPorts = flag;
        panelArrayMode = flag1;
        boolean flag2 = true;
        if(!hasPorts)
            flag2 = false;
        if(!hasPorts && !panelArrayMode)
            exitButton.setToolTipText("Exit Program");
        else
            exitButton.setToolTipText("Exit Panel Array Mode");
        pauseButton.setEnabled(flag2);
        skipAheadButton.setEnabled(flag2);
        skipBackButton.setEnabled(flag2);
        skipAhead4Button.setEnabled(flag2);
        skipBack4Button.setEnabled(flag2);
    }

    /**
     * True when ports are present or panel-array mode is on.
     */
    public boolean isPlaybackActive()
    {
        if(!hasPorts && !panelArrayMode)
            return false;
        return true;
    }

    /**
     * The pause button sends TVPause on every click, so the paused flag decides what is forwarded:
     * the first click sends TVPause and shows the resume icon, the next sends TVResume and
     * restores the pause icon. The new event keeps the source and id. Other commands pass through
     * unchanged; with no listener, the pause state still flips.
     */
    final void dispatch(ActionEvent actionevent)
    {
        if(actionevent.getActionCommand().equals("TVPause"))
        {
            paused = !paused;
            if(paused)
            {
                actionevent = new ActionEvent(actionevent.getSource(), actionevent.getID(), "TVPause");
                pauseButton.setIcon(resumeIcon);
                pauseButton.setToolTipText("Resume");
            } else
            {
                actionevent = new ActionEvent(actionevent.getSource(), actionevent.getID(), "TVResume");
                pauseButton.setIcon(pauseIcon);
                pauseButton.setToolTipText("Pause");
            }
        }
        if(listener != null)
            listener.actionPerformed(actionevent);
    }

    /**
     * Index-aligned with the JButton fields once initToolBar runs.
     */
    DockItem buttons[];
    JPanel toolBarPanel;
    ControlToolBar controller;
    JToolBar toolBar;
    boolean initialized;
    ActionListener listener;
    ActionListener internalListener;
    boolean hasPorts;
    boolean panelArrayMode;
    JButton pauseButton;
    JButton skipAheadButton;
    JButton skipBackButton;
    JButton skipAhead4Button;
    JButton skipBack4Button;
    JButton showMoreButton;
    JButton showFewerButton;
    JButton keep43Button;
    JButton exitButton;
    /**
     * Reset to false by initToolBar and flipped only by pause clicks in dispatch.
     */
    private boolean paused;
    ImageIcon pauseIcon;
    ImageIcon resumeIcon;
}
