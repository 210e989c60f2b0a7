/*
 * Shows a non-modal on-screen keyboard dialog over a viewer window and routes the SoftKeyboard
 * panel's key events to a KeyInputHandler. openKeyboard does the one-time setup. After that, the
 * dialog's width comes from four values chosen by two flags: expanded, which the panel's language
 * button flips through toggleSize, and compactLayout, which the sub-layout combo sets. Key
 * releases hand focus back to the owner window.
 */
package com.jalvoro.javaclient;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Locale;

import javax.swing.JDialog;

public class OnScreenKeyboard extends JDialog implements KeyListener {
   /**
    * Pixel widths for the four combinations of expanded and compactLayout; openKeyboard adds 20 to
    * each of them, and to height, on macOS.
    */
   int defaultWidth = 423;
   int expandedWidth = 639;
   int compactWidth = 477;
   int compactExpandedWidth = 693;
   int height = 224;
   boolean expanded = false;
   boolean compactLayout = false;
   static OnScreenKeyboard instance = null;
   public SoftKeyboard keyboardPanel;
   String currentLayout = null;
   Locale locale = new Locale("en", "US");
   boolean initialized = false;
   ViewerWindow owner;
   KeyInputHandler keyHandler;
   Point location = null;
   boolean locationLocked = false;

   OnScreenKeyboard(ViewerWindow owner, KeyInputHandler kh) {
      super(owner, "On-screen Keyboard", false);
      this.keyHandler = kh;
      this.owner = owner;
      this.keyboardPanel = new SoftKeyboard(owner);
   }

   public boolean isInitialized() {
      return this.initialized;
   }

   public void refreshLayout() {
      this.locationLocked = true;
   }

   public void openKeyboard() {
      // Setup runs only once, but if loadIcons fails, initialized stays false and a later call
      // tries again.
      if (!this.initialized) {
         if (this.keyboardPanel.loadIcons(true)) {
            this.initialized = true;
            // A negative stored layout index falls back to 1, and the sub-layout index is forced
            // to 0 unless it is 0 or 1.
            int fn = AppContext.getInstance().getPreferences().getSoftKeyIndex();
            if (fn < 0) {
               fn = 1;
            }

            this.keyboardPanel.setKeyListener(this);
            this.keyboardPanel.setLayoutIndex(fn);
            int sn = AppContext.getInstance().getPreferences().getOsIndex();
            if (sn < 0 || sn > 1) {
               sn = 0;
            }

            this.keyboardPanel.setSubLayoutIndex(sn);
            this.currentLayout = this.keyboardPanel.getLanguageCode(fn);
            this.keyboardPanel.languageButton.addMouseListener(new MouseAdapter() {
               public void mouseClicked(MouseEvent e) {
                  OnScreenKeyboard.this.toggleSize();
               }
            });
            ActionListener listener = new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  int index = OnScreenKeyboard.this.keyboardPanel.subLayoutCombo.getSelectedIndex();
                  // Combo index 1 selects the compact widths and any other index selects the
                  // normal ones, each taking its wider variant while expanded.
                  int w = 423;
                  if (index == 1) {
                     if (OnScreenKeyboard.this.expanded) {
                        w = OnScreenKeyboard.this.compactExpandedWidth;
                     } else {
                        w = OnScreenKeyboard.this.compactWidth;
                     }

                     OnScreenKeyboard.this.compactLayout = true;
                  } else {
                     if (OnScreenKeyboard.this.expanded) {
                        w = OnScreenKeyboard.this.expandedWidth;
                     } else {
                        w = OnScreenKeyboard.this.defaultWidth;
                     }

                     OnScreenKeyboard.this.compactLayout = false;
                  }

                  OnScreenKeyboard.this.setSize(w, OnScreenKeyboard.this.height);
                  OnScreenKeyboard.this.keyboardPanel.requestFocus();
               }
            };
            this.keyboardPanel.subLayoutCombo.addActionListener(listener);
            if (AppUtils.isMac()) {
               this.defaultWidth += 20;
               this.expandedWidth += 20;
               this.compactWidth += 20;
               this.compactExpandedWidth += 20;
               this.height += 20;
            }

            // 0 is DO_NOTHING_ON_CLOSE, so the closing handler below only clears pressed keys and
            // hides the dialog, and the dialog can be shown again later.
            this.setDefaultCloseOperation(0);
            this.getContentPane().add(this.keyboardPanel);
            this.setSize(this.defaultWidth, this.height);
            this.addWindowListener(new WindowAdapter() {
               public void windowClosing(WindowEvent e) {
                  OnScreenKeyboard.this.keyboardPanel.clearPressedKeys();
                  OnScreenKeyboard.this.setVisible(false);
               }
            });
            // Runs the combo handler once with no event, which the handler never reads, to apply
            // the size for the current sub-layout.
            listener.actionPerformed((ActionEvent)null);
            if (this.location == null) {
               Rectangle vcf = this.owner.getBounds();
               // The default position leaves room for the expanded width; e.g. owner bounds at 0,0
               // sized 1280x800 give x = 1280-639-0-20 = 621 and y = 800-224-0-80 = 496, and
               // negative results clamp to 0.
               int x = vcf.width - this.expandedWidth - vcf.x - 20;
               int y = vcf.height - this.height - vcf.y - 80;
               if (x < 0) {
                  x = 0;
               }

               if (y < 0) {
                  y = 0;
               }

               this.location = new Point(x, y);
            }

            this.setLocation(this.location);
            this.setResizable(false);
            this.addWindowListener(new WindowAdapter() {
               public void windowActivated(WindowEvent event) {
                  // Each activation matches this dialog's input method to the locale of the
                  // owner's input context when the two differ.
                  Locale owlocale = OnScreenKeyboard.this.owner.getInputContext().getLocale();
                  if (!OnScreenKeyboard.this.getInputContext().getLocale().equals(owlocale)) {
                     OnScreenKeyboard.this.getInputContext().selectInputMethod(owlocale);
                  }

               }

               public void windowDeactivated(WindowEvent event) {
                  // Deactivation is passed on only to the owner's first window listener, and only
                  // if the owner has any.
                  WindowListener[] listeners = OnScreenKeyboard.this.owner.getWindowListeners();
                  if (listeners != null && listeners.length > 0) {
                     listeners[0].windowDeactivated(event);
                  }

               }
            });
            this.setFocusable(false);
         }
      }
   }

   public void setLockStates(boolean allRes, boolean capsLock, boolean shift, boolean control, boolean alt) {
      if (this.keyboardPanel != null) {
         // The arguments go out in a different order than they arrive: capsLock and shift first,
         // allRes third.
         this.keyboardPanel.setAllIndicators(capsLock, shift, allRes, control, alt);
      }

   }

   public void keyPressed(KeyEvent e) {
      // Press and release both go through handleKey with the fixed en-US locale and the same false
      // flag, while typed events send only the key code through sendCombo.
      this.keyHandler.handleKey(e, this.locale, false);
   }

   public void keyReleased(KeyEvent e) {
      this.keyHandler.handleKey(e, this.locale, false);
      this.owner.requestFocus();
   }

   public void keyTyped(KeyEvent e) {
      this.keyHandler.sendCombo(e.getKeyCode());
   }

   /**
    * Picks the width of the state being entered before flipping expanded; e.g. collapsing a
    * compact layout gives compactWidth and expanding it gives compactExpandedWidth. The button
    * then shows ">" when collapsed and "<" when expanded.
    */
   final void toggleSize() {
      int w;
      if (this.expanded) {
         if (this.compactLayout) {
            w = this.compactWidth;
         } else {
            w = this.defaultWidth;
         }

         // In compactMode, the fn label and key button 79 move together to a position that matches
         // the new width.
         if (this.keyboardPanel.compactMode) {
            this.keyboardPanel.fnLabel.setBounds(377, 27, 28, 28);
            this.keyboardPanel.keyButtonsLayout[79].setBounds(377, 27, 28, 28);
         }

         this.keyboardPanel.languageButton.setText(">");
      } else {
         this.keyboardPanel.languageButton.setText("<");
         if (this.compactLayout) {
            w = this.compactExpandedWidth;
         } else {
            w = this.expandedWidth;
         }

         if (this.keyboardPanel.compactMode) {
            this.keyboardPanel.fnLabel.setBounds(425, 55, 27, 27);
            this.keyboardPanel.keyButtonsLayout[79].setBounds(425, 55, 27, 27);
         }
      }

      this.expanded = !this.expanded;
      this.setSize(w, this.height);
      this.keyboardPanel.toggleShift();
      this.keyboardPanel.requestFocus();
   }
}
