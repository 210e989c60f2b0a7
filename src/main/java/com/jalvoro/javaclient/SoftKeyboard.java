/*
 * Draws an on-screen keyboard as absolutely placed image labels over a background picture, and
 * turns mouse clicks on key rectangles into KeyEvents for one registered KeyListener. loadIcons
 * must run first, since it ends by calling buildKeyboardLayout, which fills the master cell table
 * keyButtons. Every style or language change then copies, moves or zero-sizes entries of the live
 * table keyButtonsLayout, which hit testing, hover, updateKey and the highlight labels read.
 * setLayoutStyle and selectLanguage share mode flags that each reads before resetting, so their
 * call order decides the result, and lock LEDs are driven from outside through the public set
 * methods.
 */
package com.jalvoro.javaclient;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;

public class SoftKeyboard extends JDesktopPane
{
    /**
     * Cells toggled through the sticky branch of handleMousePress. clearPressedKeys walks every
     * entry and treats a visible label, not membership, as the sign that a key is still held,
     * sending a release only for those.
     */
    public Vector<KeyCell> pressedKeys;
    /**
     * Most recent event built by dispatchKeyEvent; it is stored even when no listener is set, so
     * it reflects the last generated event rather than the last delivered one.
     */
    KeyEvent lastKeyEvent;
    /**
     * keypadMode, altGrMode and specialMode are set by setEditModeB, setPressKey and setEditModeA;
     * each helper leaves exactly one of them true, and layoutCtrlKeys reads them to know which of
     * cells 39, 41 and 42 the language placed at PC coordinates and must move 54 px right.
     */
    boolean keypadMode;
    boolean altGrMode;
    boolean specialMode;
    boolean toggleFlag;
    /**
     * True only while style 1 is applied, and it also records that the chrome (background, LEDs,
     * combos, indicators) sits 54 px right: layoutCompactMode shifts right only when it is false,
     * and resetLayoutVisibility and layoutSpecialVisibility shift back only when it is true.
     * setLayoutStyle writes it after its helpers, so they still see the previous style.
     */
    boolean layoutActive;
    /**
     * True only while style 2 is applied; selectLanguage then runs layoutJapaneseKeys,
     * handleMousePress skips the LED hit areas, and setAllIndicators applies only its first
     * argument.
     */
    boolean compactMode;
    /**
     * Set by selectLanguage for indices 0, 7 and 8 and cleared by every other case; it gates the
     * language-specific moves in layoutCtrlKeys, layoutAltKeys and applyCurrentModeKeys.
     */
    boolean extendedMode;
    /**
     * japaneseMode is set for selectLanguage index 0, koreanMode for index 8 and simplifiedMode
     * for index 7; at most one is true, because each case that sets one clears the other two and
     * the helpers clear all three.
     */
    boolean japaneseMode;
    boolean koreanMode;
    boolean simplifiedMode;
    boolean ctrlMode;
    boolean altMode;
    /**
     * Supplies the modifier mask of every event built in dispatchKeyEvent; this class only reads
     * it.
     */
    public KeyModifiers keyModifiers;
    public boolean keyboardEnabled;
    int shiftState;
    int toggleIndex;
    public JButton languageButton;
    public JLabel keyboardBackground;
    public JLabel hoverHighlight;
    public JLabel popupHighlight;
    public JLabel popupLabelPrimary;
    public JLabel popupLabelSecondary;
    public JLabel numpadLabel;
    public JLabel shiftLabel;
    public JLabel capsIndicator;
    public JLabel scrollIndicator;
    public JLabel keypadImage;
    public JLabel keyHighlightD;
    public JLabel keyHighlightE;
    public JLabel keyHighlightF;
    public JLabel keyHighlightG;
    public JLabel keyHighlightH;
    public JLabel keyHighlightI;
    public JLabel keyHighlightJ;
    public JLabel keyHighlightK;
    public JLabel keyHighlightL;
    public JLabel keyHighlightM;
    public JLabel keyHighlightN;
    public JLabel keyHighlightO;
    public JLabel keyHighlightP;
    public JLabel keyHighlightQ;
    public JLabel keyHighlightR;
    public JLabel keyHighlightS;
    public JLabel keyHighlightT;
    public JLabel fnHighlight;
    public JLabel fnLabel;
    public JLabel sideMultiLabel;
    public JLabel sideTopMultiLabel;
    public JLabel sunAltKeyLabel;
    public JLabel sunRightCompLabel;
    public JLabel altGrKeyLabel;
    public JLabel macAltGrLabel;
    public JLabel sunJpAltGrLabel;
    public JLabel macJpCtrlLabel;
    public JLabel commandLargeLabel;
    public JLabel commandSmallLabel;
    public JPanel contentPanel;
    public JLabel sunLedLabel;
    public JLabel sunAltLabelA;
    public JLabel sunAltLabelB;
    public JLabel chineseSunLabel;
    public JLabel koreanSunLabel;
    public JLabel japaneseSunLabel;
    public JLabel koLedLabel;
    public JLabel jpLedLabel;
    public JLabel convertLabel1;
    public JLabel convertLabel2;
    public Locale[] locales;
    /**
     * Sole receiver of generated events; when null, nothing is delivered and dispatchKeyEvent
     * leaves the repeat timer untouched.
     */
    public KeyListener keyListener;
    /**
     * Master table of 166 cells, rebuilt by buildKeyboardLayout. Entries 0–113 give the PC
     * positions and are copied one for one into the live table; 114–165 are alternates that the
     * Sun and Mac layouts and some languages copy into chosen live slots.
     */
    KeyCell[] keyButtons;
    /**
     * Live table of 130 cells read by every hit test, hover and highlight. Slots 114–129 are
     * zero-sized in PC style and filled only by layoutModifierKeys and layoutShiftedKeys. A cell
     * is disabled with setBounds(0, 0, 0, 0), since a zero-sized Rectangle contains no point.
     */
    KeyCell[] keyButtonsLayout;
    public String[] keyNames;
    public int pendingKeyCode;
    public JLabel numLedLabel;
    public JLabel capsLedLabel;
    public JLabel scrollLedLabel;
    public JLabel composeOnLabel;
    public JLabel composeOffLabel;
    public JLabel sunJpConvert3OnLabel;
    public JLabel sunJpConvert3Label;
    public JLabel germanDeleteLabel;
    public ImageIcon cnKeyboardIcon;
    public ImageIcon frKeyboardIcon;
    public ImageIcon geKeyboardIcon;
    public ImageIcon huKeyboardIcon;
    public ImageIcon itKeyboardIcon;
    public ImageIcon jpKeyboardIcon;
    public ImageIcon koKeyboardIcon;
    public ImageIcon spKeyboardIcon;
    public ImageIcon swKeyboardIcon;
    public ImageIcon ukKeyboardIcon;
    public ImageIcon usKeyboardIcon;
    public ImageIcon usIntKeyboardIcon;
    public ImageIcon ruKeyboardIcon;
    public ImageIcon ptKeyboardIcon;
    public ImageIcon capsLedOnIcon;
    public ImageIcon numLedOnIcon;
    public ImageIcon scrollLedOnIcon;
    public ImageIcon clickedHighlightIcon;
    public ImageIcon pressedIconC;
    public ImageIcon hoverIcon;
    public ImageIcon pressedIconA;
    public ImageIcon pressedIconB;
    public ImageIcon pressedIconF;
    public ImageIcon pressedIconG;
    public ImageIcon pressedIconH;
    public ImageIcon pressedIconI;
    public ImageIcon pressedIconD;
    public ImageIcon pressedIconE;
    public ImageIcon pressedIconJ;
    public ImageIcon backIcon;
    public ImageIcon nextIcon;
    public ImageIcon keypadIcon;
    public ImageIcon commandLargeIcon;
    public ImageIcon commandSmallIcon;
    public ImageIcon macTopRightMultiIcon1;
    public ImageIcon macTopRightMultiIcon2;
    public ImageIcon macTopLeftMultiIcon;
    public ImageIcon macBottomMultiIcon1;
    public ImageIcon macBottomMultiIcon2;
    public ImageIcon macBottomMultiIcon3;
    public ImageIcon clearIcon;
    public ImageIcon fnIcon;
    public ImageIcon sideMultiIcon;
    public ImageIcon sunTopMultiIcon;
    public ImageIcon sunAltKeyIcon;
    public ImageIcon sunRightCompIcon;
    public ImageIcon sunLedIcon;
    public ImageIcon sunAltGrKeyIcon;
    public ImageIcon macRightOptKeyIcon;
    public ImageIcon sunJpAltGrBgIcon;
    public ImageIcon macJpCtrlIcon;
    public ImageIcon sunAltIcon;
    public ImageIcon sunCnKeyboardIcon;
    public ImageIcon sunKoKeyboardIcon;
    public ImageIcon sunJpKeyboardIcon;
    public ImageIcon composeOnIcon;
    public ImageIcon composeOffIcon;
    public ImageIcon koLedOffIcon;
    public ImageIcon jpLedOffIcon;
    public ImageIcon koLedOnIcon;
    public ImageIcon jpLedOnIcon;
    public ImageIcon sunJpConvertIcon1;
    public ImageIcon sunJpConvertIcon2;
    public ImageIcon sunJpConvert3OnIcon;
    public ImageIcon sunJpConvert3Icon;
    /**
     * layoutCombo lists languageNames, so its selected index is the selectLanguage case;
     * subLayoutCombo lists layoutNames, and its index feeds setLayoutStyle when
     * buildKeyboardLayout is called with false.
     */
    public JComboBox layoutCombo;
    public JComboBox subLayoutCombo;
    /**
     * Static click targets that are not key cells: left, middle and right sit over the three lock
     * LEDs and are moved by each style, while side and top are checked only in style 1. Being
     * static, they are shared by every SoftKeyboard instance, so a layout change in one moves them
     * for all.
     */
    private static final Rectangle leftHitArea;
    private static final Rectangle middleHitArea;
    private static final Rectangle rightHitArea;
    private static final Rectangle sideHitArea;
    private static final Rectangle topHitArea;
    JFrame ownerFrame;
    /**
     * Repeat timer built with a 30 ms period and a 500 ms initial delay; when a listener is set,
     * dispatchKeyEvent restarts it on a press flagged with 1 and stops it on the matching release.
     */
    Timer repeatTimer;
    int pendingIndex;
    /**
     * languageNames and languageCodes are parallel arrays of 14 entries; index i of each matches
     * case i of selectLanguage, with index 13 reaching its default case.
     */
    String[] languageNames;
    String[] layoutNames;
    String[] languageCodes;
    /**
     * Last values passed to setCapsLockState and setScrollLockState; layoutCompactMode replays
     * them so a style change redraws the indicators from the stored state.
     */
    boolean capsLocked;
    boolean scrollLocked;
    SoftKeyboard self;
    /**
     * False until the first buildKeyboardLayout finishes; it guards every add() call so a rebuild
     * reuses the existing child components instead of adding them twice.
     */
    boolean initialized;
    /**
     * Live-table index of the cell hit by the last mouse press, or -1 when that press missed every
     * cell or none has happened yet; the release handler maps back to it.
     */
    int lastPressedIndex;
    
    /**
     * Replaces any earlier listener; only one receiver is kept, and passing null stops delivery.
     */
    public void setKeyListener(final KeyListener keyListener) {
        this.keyListener = keyListener;
    }
    
    /**
     * Switches numLedLabel and shiftLabel as a pair. buildKeyboardLayout puts shiftLabel over
     * keyButtons[105], whose code 144 is VK_NUM_LOCK, and numLedLabel on the LED at x 518 that
     * leftHitArea covers in PC style.
     */
    public void setCapsIndicatorVisible(final boolean visible) {
        this.numLedLabel.setVisible(visible);
        this.shiftLabel.setVisible(visible);
    }
    
    /**
     * Switches scrollLedLabel and numpadLabel as a pair; numpadLabel sits over keyButtons[77],
     * code 145, VK_SCROLL_LOCK, and scrollLedLabel at x 573 under rightHitArea.
     */
    public void setScrollIndicatorVisible(final boolean visible) {
        this.scrollLedLabel.setVisible(visible);
        this.numpadLabel.setVisible(visible);
    }
    
    /**
     * keyHighlightD marks the key cell with code 20, VK_CAPS_LOCK, and is always updated;
     * capsLedLabel is skipped in style 2, where layoutSpecialVisibility keeps the LED row hidden.
     */
    public void setNumIndicatorVisible(final boolean visible) {
        if (!this.compactMode) {
            this.capsLedLabel.setVisible(visible);
        }
        this.keyHighlightD.setVisible(visible);
    }
    
    /**
     * Only swaps the icon between the on and off images; whether jpLedLabel is shown at all is
     * decided by layoutCompactMode and setIndicatorsVisible.
     */
    public void setJpIndicatorState(final boolean b) {
        if (b) {
            this.jpLedLabel.setIcon(this.jpLedOnIcon);
        }
        else {
            this.jpLedLabel.setIcon(this.jpLedOffIcon);
        }
    }
    
    /**
     * composeOnLabel follows the value in both branches. For selectLanguage index 8 the change
     * also shows on koLedLabel's icon and capsIndicator stays hidden; for any other language
     * capsIndicator follows the value.
     */
    public void setCapsLockState(final boolean capsLocked) {
        this.capsLocked = capsLocked;
        if (this.koreanMode) {
            this.capsIndicator.setVisible(false);
            this.composeOnLabel.setVisible(capsLocked);
            if (capsLocked) {
                this.koLedLabel.setIcon(this.koLedOnIcon);
            }
            else {
                this.koLedLabel.setIcon(this.koLedOffIcon);
            }
        }
        else {
            this.composeOnLabel.setVisible(capsLocked);
            this.capsIndicator.setVisible(capsLocked);
        }
    }
    
    /**
     * Only for selectLanguage index 7 are these labels shown: sunJpConvert3Label always,
     * scrollIndicator and sunJpConvert3OnLabel following the value. For any other language all
     * three are hidden whatever the value, though the value is still stored for a later replay.
     */
    public void setScrollLockState(final boolean scrollLocked) {
        this.scrollLocked = scrollLocked;
        if (this.simplifiedMode) {
            this.sunJpConvert3Label.setVisible(true);
            this.scrollIndicator.setVisible(scrollLocked);
            this.sunJpConvert3OnLabel.setVisible(scrollLocked);
        }
        else {
            this.sunJpConvert3OnLabel.setVisible(false);
            this.sunJpConvert3Label.setVisible(false);
            this.scrollIndicator.setVisible(false);
        }
    }
    
    /**
     * Creates components and empty tables but no key cells: keyButtons and keyButtonsLayout hold
     * nulls until loadIcons runs buildKeyboardLayout, so the layout and mouse methods need that
     * call first.
     */
    public SoftKeyboard(final JFrame ownerFrame) {
        this.pressedKeys = new Vector<KeyCell>();
        this.keypadMode = false;
        this.altGrMode = false;
        this.specialMode = false;
        this.toggleFlag = false;
        this.layoutActive = false;
        this.compactMode = false;
        this.extendedMode = false;
        this.japaneseMode = false;
        this.koreanMode = false;
        this.simplifiedMode = false;
        this.ctrlMode = false;
        this.altMode = false;
        this.keyModifiers = new KeyModifiers();
        this.keyboardEnabled = false;
        this.shiftState = 0;
        this.toggleIndex = 0;
        this.languageButton = new JButton();
        this.keyboardBackground = new JLabel();
        this.hoverHighlight = new JLabel();
        this.popupHighlight = new JLabel();
        this.popupLabelPrimary = new JLabel();
        this.popupLabelSecondary = new JLabel();
        this.numpadLabel = new JLabel();
        this.shiftLabel = new JLabel();
        this.capsIndicator = new JLabel();
        this.scrollIndicator = new JLabel();
        this.keypadImage = new JLabel();
        this.keyHighlightD = new JLabel();
        this.keyHighlightE = new JLabel();
        this.keyHighlightF = new JLabel();
        this.keyHighlightG = new JLabel();
        this.keyHighlightH = new JLabel();
        this.keyHighlightI = new JLabel();
        this.keyHighlightJ = new JLabel();
        this.keyHighlightK = new JLabel();
        this.keyHighlightL = new JLabel();
        this.keyHighlightM = new JLabel();
        this.keyHighlightN = new JLabel();
        this.keyHighlightO = new JLabel();
        this.keyHighlightP = new JLabel();
        this.keyHighlightQ = new JLabel();
        this.keyHighlightR = new JLabel();
        this.keyHighlightS = new JLabel();
        this.keyHighlightT = new JLabel();
        this.fnHighlight = new JLabel();
        this.fnLabel = new JLabel();
        this.sideMultiLabel = new JLabel();
        this.sideTopMultiLabel = new JLabel();
        this.sunAltKeyLabel = new JLabel();
        this.sunRightCompLabel = new JLabel();
        this.altGrKeyLabel = new JLabel();
        this.macAltGrLabel = new JLabel();
        this.sunJpAltGrLabel = new JLabel();
        this.macJpCtrlLabel = new JLabel();
        this.commandLargeLabel = new JLabel();
        this.commandSmallLabel = new JLabel();
        this.contentPanel = new JPanel();
        this.sunLedLabel = new JLabel();
        this.sunAltLabelA = new JLabel();
        this.sunAltLabelB = new JLabel();
        this.chineseSunLabel = new JLabel();
        this.koreanSunLabel = new JLabel();
        this.japaneseSunLabel = new JLabel();
        this.koLedLabel = new JLabel();
        this.jpLedLabel = new JLabel();
        this.convertLabel1 = new JLabel();
        this.convertLabel2 = new JLabel();
        this.locales = new Locale[] { new Locale("en", "US"), new Locale("ja", "JP") };
        this.keyListener = null;
        // Sized 166 and 130; buildKeyboardLayout puts a new cell in every slot of both.
        this.keyButtons = new KeyCell[166];
        this.keyButtonsLayout = new KeyCell[130];
        this.keyNames = new String[10];
        this.pendingKeyCode = 0;
        this.numLedLabel = new JLabel();
        this.capsLedLabel = new JLabel();
        this.scrollLedLabel = new JLabel();
        this.composeOnLabel = new JLabel();
        this.composeOffLabel = new JLabel();
        this.sunJpConvert3OnLabel = new JLabel();
        this.sunJpConvert3Label = new JLabel();
        this.germanDeleteLabel = new JLabel();
        this.layoutCombo = new JComboBox();
        this.subLayoutCombo = new JComboBox();
        this.pendingIndex = 0;
        this.languageNames = new String[] { "Chinese", "English UK", "English US", "French", "German", "Hungarian", "Italian", "Japanese", "Korean", "Portuguese", "Russian", "Spanish", "Swedish", "US International" };
        this.layoutNames = new String[] { "PC", "Sun" };
        this.languageCodes = new String[] { "zh", "en_GB", "en_US", "fr", "de", "hu", "it", "ja", "ko", "pu", "ru", "es", "sv", "en_INT" };
        this.capsLocked = false;
        this.scrollLocked = false;
        this.initialized = false;
        this.lastPressedIndex = -1;
        this.self = this;
        this.ownerFrame = ownerFrame;
        // The listener is given this keyboard; the timer is not started here, only by
        // dispatchKeyEvent.
        this.repeatTimer = new Timer(30, new KeyActionListener(this));
        this.repeatTimer.setInitialDelay(500);
        this.setFocusable(true);
        this.installTabKeyBinding();
    }
    
    /**
     * Looks in Localizer first, then in the classpath folder /res/softkey/; returns null when
     * neither has the file, and callers check only the result for hover.png.
     */
    ImageIcon loadIcon(final String location) {
        ImageIcon imageIcon = Localizer.getInstance().getIcon(location);
        if (imageIcon != null) {
            return imageIcon;
        }
        final URL resource = this.getClass().getResource("/res/softkey/" + location);
        if (resource != null) {
            imageIcon = new ImageIcon(resource);
        }
        return imageIcon;
    }
    
    /**
     * Returns false, loading nothing else and building nothing, only when hover.png is missing.
     * clicked.png is dereferenced at once, so it must resolve; any other missing image leaves its
     * field null and its label blank. The flag b is passed on to buildKeyboardLayout.
     */
    boolean loadIcons(final boolean b) {
        this.hoverIcon = this.loadIcon("hover.png");
        if (this.hoverIcon == null) {
            return false;
        }
        this.clickedHighlightIcon = this.loadIcon("clicked.png");
        // Ten separate ImageIcon objects made from the clicked image; buildKeyboardLayout hands
        // some of them to the key highlight labels.
        this.pressedIconA = new ImageIcon(this.clickedHighlightIcon.getImage());
        this.pressedIconB = new ImageIcon(this.clickedHighlightIcon.getImage());
        this.pressedIconC = new ImageIcon(this.clickedHighlightIcon.getImage());
        this.pressedIconD = new ImageIcon(this.clickedHighlightIcon.getImage());
        this.pressedIconE = new ImageIcon(this.clickedHighlightIcon.getImage());
        this.pressedIconH = new ImageIcon(this.clickedHighlightIcon.getImage());
        this.pressedIconI = new ImageIcon(this.clickedHighlightIcon.getImage());
        this.pressedIconF = new ImageIcon(this.clickedHighlightIcon.getImage());
        this.pressedIconG = new ImageIcon(this.clickedHighlightIcon.getImage());
        this.pressedIconJ = new ImageIcon(this.clickedHighlightIcon.getImage());
        // The numpad delete image goes straight onto germanDeleteLabel; no field keeps it.
        final ImageIcon loadIcon = this.loadIcon("german_numpad_del.gif");
        this.germanDeleteLabel.setIcon(loadIcon);
        this.capsLedOnIcon = this.loadIcon("caps1.gif");
        this.numLedOnIcon = this.loadIcon("num1.gif");
        this.scrollLedOnIcon = this.loadIcon("scroll1.gif");
        this.backIcon = this.loadIcon("backbtn.gif");
        this.nextIcon = this.loadIcon("nextbtn.gif");
        this.keypadIcon = this.loadIcon("keypad.gif");
        this.cnKeyboardIcon = this.loadIcon("cn_kb.gif");
        this.frKeyboardIcon = this.loadIcon("fr_kb.gif");
        this.geKeyboardIcon = this.loadIcon("ge_kb.gif");
        this.huKeyboardIcon = this.loadIcon("hu_kb.gif");
        this.itKeyboardIcon = this.loadIcon("it_kb.gif");
        this.jpKeyboardIcon = this.loadIcon("jp_kb.gif");
        this.koKeyboardIcon = this.loadIcon("ko_kb.gif");
        this.spKeyboardIcon = this.loadIcon("sp_kb.gif");
        this.swKeyboardIcon = this.loadIcon("sw_kb.gif");
        this.ukKeyboardIcon = this.loadIcon("uk_kb.gif");
        this.usKeyboardIcon = this.loadIcon("us_kb.gif");
        this.usIntKeyboardIcon = this.loadIcon("usint_kb.gif");
        this.ruKeyboardIcon = this.loadIcon("ru_kb.gif");
        this.ptKeyboardIcon = this.loadIcon("pt_kb.gif");
        this.macTopRightMultiIcon1 = this.loadIcon("MacTopRMulti1.gif");
        this.macTopRightMultiIcon2 = this.loadIcon("MacTopRMulti2.gif");
        this.macTopLeftMultiIcon = this.loadIcon("MacTopLMulti.gif");
        this.macBottomMultiIcon1 = this.loadIcon("MacBotMulti1.gif");
        this.macBottomMultiIcon2 = this.loadIcon("MacBotMulti2.gif");
        this.macBottomMultiIcon3 = this.loadIcon("MacBotMulti3.gif");
        this.commandLargeIcon = this.loadIcon("cmdlg.gif");
        this.commandSmallIcon = this.loadIcon("cmdsm.gif");
        this.sideMultiIcon = this.loadIcon("SunSideMulti.gif");
        this.sunTopMultiIcon = this.loadIcon("SunTopMulti.gif");
        this.sunAltKeyIcon = this.loadIcon("SunAltKey.gif");
        this.sunRightCompIcon = this.loadIcon("SunRCompKey.gif");
        this.sunAltGrKeyIcon = this.loadIcon("SunAltGrKey.gif");
        this.macRightOptKeyIcon = this.loadIcon("MacBigROptKey.gif");
        this.sunJpAltGrBgIcon = this.loadIcon("SunjpAltGrKeyBg.gif");
        this.macJpCtrlIcon = this.loadIcon("Macjp_CtrlKey.gif");
        this.clearIcon = this.loadIcon("clear.gif");
        this.fnIcon = this.loadIcon("fn.gif");
        this.sunLedIcon = this.loadIcon("Sunled.gif");
        this.sunAltIcon = this.loadIcon("SunAlt.gif");
        this.sunCnKeyboardIcon = this.loadIcon("Suncn_kb.gif");
        this.sunKoKeyboardIcon = this.loadIcon("Sunko_kb.gif");
        this.sunJpKeyboardIcon = this.loadIcon("Sunjp_kb.gif");
        this.koLedOffIcon = this.loadIcon("KoLed.gif");
        this.jpLedOffIcon = this.loadIcon("JpLed.gif");
        this.koLedOnIcon = this.loadIcon("KoLedon.gif");
        this.jpLedOnIcon = this.loadIcon("JpLedon.gif");
        this.sunJpConvertIcon1 = this.loadIcon("sunjp_convet1.gif");
        this.sunJpConvertIcon2 = this.loadIcon("sunjp_convert2.gif");
        this.composeOnIcon = this.loadIcon("ComposeOnLedIcn.gif");
        this.composeOffIcon = this.loadIcon("ComposeOffLedIcn.gif");
        this.sunJpConvert3OnIcon = this.loadIcon("sunjp_convert3on.gif");
        this.sunJpConvert3Icon = this.loadIcon("sunjp_convert3.gif");
        // Building last means every icon field is already set when buildKeyboardLayout assigns
        // icons to labels.
        this.buildKeyboardLayout(b);
        return true;
    }
    
    /**
     * Uses this pane as the event source; synchronized on the same instance lock as
     * dispatchKeyEvent.
     */
    public synchronized void dispatchKey(final int n, final int n2, char keyChar, final int n3, final boolean b) {
        this.dispatchKeyEvent(this, n, n2, keyChar, n3, b);
    }
    
    /**
     * Builds and records the event, then delivers it only when a listener is set. The first int is
     * a repeat flag: on a press 1 restarts repeatTimer and 0 stops it; on a release 1 stops it;
     * other values leave it as is. n2 is the key code, n3 the key location, and the timestamp is
     * always 0.
     */
    public synchronized void dispatchKeyEvent(final Component component, final int n, final int n2, char keyChar, final int n3, final boolean b) {
        // 401 and 402 are KeyEvent.KEY_PRESSED and KEY_RELEASED.
        int n4 = 401;
        if (!b) {
            n4 = 402;
        }
        final KeyEvent lastKeyEvent = new KeyEvent(component, n4, 0L, this.keyModifiers.getModifiers(), n2, keyChar, n3);
        this.lastKeyEvent = lastKeyEvent;
        if (this.keyListener != null) {
            if (b) {
                if (n == 1) {
                    // restart() cancels pending firings and waits the 500 ms initial delay again,
                    // so each new press starts its repeat wait from scratch.
                    this.repeatTimer.restart();
                }
                else if (n == 0) {
                    this.repeatTimer.stop();
                }
                this.keyListener.keyPressed(lastKeyEvent);
            }
            else {
                if (n == 1) {
                    this.repeatTimer.stop();
                }
                this.keyListener.keyReleased(lastKeyEvent);
            }
        }
    }
    
    /**
     * Hides the label of every live cell, skipping null cells and labels, so it does nothing
     * harmful before buildKeyboardLayout. Many cells share popupLabelPrimary, so that one label is
     * hidden many times.
     */
    public void hideKeyGraphics() {
        for (int i = 0; i < this.keyButtonsLayout.length; ++i) {
            if (this.keyButtonsLayout[i] != null && this.keyButtonsLayout[i].getLabel() != null) {
                this.keyButtonsLayout[i].getLabel().setVisible(false);
            }
        }
    }
    
    /**
     * Ends every sticky key still shown: each entry whose label is visible gets a release event
     * with its own code, char and location, then its label is hidden. keyHighlightH is hidden up
     * front whatever the vector holds. selectLanguage calls this early so no modifier stays down
     * across a layout change.
     */
    public void clearPressedKeys() {
        this.keyHighlightH.setVisible(false);
        new KeyCell();
        for (int i = 0; i < this.pressedKeys.size(); ++i) {
            final KeyCell keyCell2 = this.pressedKeys.get(i);
            if (keyCell2.getLabel().isVisible()) {
                this.dispatchKey(1, keyCell2.code, keyCell2.ch, keyCell2.index, false);
                keyCell2.getLabel().setVisible(false);
            }
        }
    }
    
    /**
     * Returns the language index, since layoutCombo lists languageNames, or -1 when nothing is
     * selected, as JComboBox reports.
     */
    public int getLayoutIndex() {
        return this.layoutCombo.getSelectedIndex();
    }
    
    /**
     * Only the upper bound is checked: n = 14 prints a warning and returns languageCodes[0], "zh".
     */
    public String getLanguageCode(int n) {
        if (n >= this.languageCodes.length) {
            System.out.println("Lang index overflow: " + n);
            n = 0;
        }
        return this.languageCodes[n];
    }
    
    /**
     * Turning focus off keeps the combo from taking keyboard focus after it is set from code.
     */
    public void setSubLayoutIndex(final int selectedIndex) {
        this.subLayoutCombo.setSelectedIndex(selectedIndex);
        this.subLayoutCombo.setFocusable(false);
    }
    
    public void setLayoutIndex(final int selectedIndex) {
        this.layoutCombo.setSelectedIndex(selectedIndex);
        this.layoutCombo.setFocusable(false);
    }
    
    /**
     * Only the JP LED reacts, and only in style 1 with selectLanguage index 7 when n, a live-cell
     * index passed from the sticky branch of handleMousePress, is 62; in that state layoutCtrlKeys
     * has copied keyButtons[161] into cell 62.
     */
    public void setModifierState(final int n, final boolean b) {
        if (this.layoutActive && this.simplifiedMode && n == 62) {
            this.setJpIndicatorState(b);
        }
    }
    
    /**
     * Alternates on each call: when toggleFlag is true, toggleIndex becomes 1 and the flag false;
     * otherwise toggleIndex becomes 0 and the flag true. Starting from the constructor's false,
     * successive calls give toggleIndex 0, 1, 0, 1.
     */
    void toggleShift() {
        if (this.toggleFlag) {
            this.toggleIndex = 1;
            this.toggleFlag = false;
        }
        else {
            this.toggleIndex = 0;
            this.toggleFlag = true;
        }
    }
    
    /**
     * PC style: rebuilds the live table from the master, then reapplies the language. The three
     * LED hit areas land on the LED labels that buildKeyboardLayout places at x 518, 545 and 573,
     * y 27.
     */
    void layoutNormalKeys() {
        for (int i = 0; i < this.keyButtonsLayout.length; ++i) {
            // Copies all 130 slots one for one, so every slot starts again from its master entry.
            this.keyButtonsLayout[i].copyFrom(this.keyButtons[i]);
        }
        // Slots 114–129 only hold Sun and Mac extras, so PC style zero-sizes them.
        for (int j = 114; j < this.keyButtonsLayout.length; ++j) {
            this.keyButtonsLayout[j].setBounds(0, 0, 0, 0);
        }
        // Reapplies the selected language to the fresh copies; that call also releases sticky
        // keys.
        this.selectLanguage(this.layoutCombo.getSelectedIndex());
        SoftKeyboard.leftHitArea.setBounds(519, 27, 27, 27);
        SoftKeyboard.middleHitArea.setBounds(546, 27, 27, 27);
        SoftKeyboard.rightHitArea.setBounds(573, 27, 27, 27);
    }
    
    /**
     * Mac style: swaps in alternate cells for the function row and the bottom modifiers and
     * disables the LED hit areas. It edits the current live table instead of recopying it, so it
     * depends on what the previous style left there.
     */
    void layoutShiftedKeys() {
        // Coming from Sun style every base cell sits 54 px right; this moves them back first.
        if (this.layoutActive) {
            for (int i = 0; i < 114; ++i) {
                this.keyButtonsLayout[i].moveX(-54);
            }
        }
        // Alternates 131–142 (codes 112–123, VK_F1 to VK_F12) replace live 64–75, packed from x 27
        // at a 27 px pitch.
        for (int j = 0; j < 12; ++j) {
            this.keyButtonsLayout[64 + j].copyFrom(this.keyButtons[131 + j]);
        }
        this.keyButtonsLayout[114].copyFrom(this.keyButtons[143]);
        this.keyButtonsLayout[76].copyFrom(this.keyButtons[144]);
        this.keyButtonsLayout[77].copyFrom(this.keyButtons[145]);
        this.keyButtonsLayout[78].copyFrom(this.keyButtons[146]);
        this.keyButtonsLayout[115].copyFrom(this.keyButtons[147]);
        this.keyButtonsLayout[116].copyFrom(this.keyButtons[148]);
        this.keyButtonsLayout[117].copyFrom(this.keyButtons[149]);
        this.keyButtonsLayout[118].copyFrom(this.keyButtons[150]);
        this.keyButtonsLayout[88].copyFrom(this.keyButtons[151]);
        this.keyButtonsLayout[89].copyFrom(this.keyButtons[152]);
        this.keyButtonsLayout[90].copyFrom(this.keyButtons[153]);
        this.keyButtonsLayout[59].copyFrom(this.keyButtons[154]);
        this.keyButtonsLayout[60].copyFrom(this.keyButtons[155]);
        this.keyButtonsLayout[62].copyFrom(this.keyButtons[156]);
        this.keyButtonsLayout[79].copyFrom(this.keyButtons[158]);
        this.keyButtonsLayout[105].copyFrom(this.keyButtons[159]);
        // Zero-sized areas never contain a point, so clicks on that corner fall through to the
        // cell search.
        SoftKeyboard.leftHitArea.setBounds(0, 0, 0, 0);
        SoftKeyboard.middleHitArea.setBounds(0, 0, 0, 0);
        SoftKeyboard.rightHitArea.setBounds(0, 0, 0, 0);
        this.keyButtonsLayout[61].setBounds(0, 0, 0, 0);
        // Bottom-right modifiers: selectLanguage index 7 gets cells 27, 54 and 48 px wide from x
        // 284, every other language 41, 54 and 41 from x 274; both sets end at x 411.
        if (this.extendedMode && this.simplifiedMode) {
            this.keyButtonsLayout[59].setBounds(284, 162, 27, 27);
            this.keyButtonsLayout[60].setBounds(310, 162, 54, 27);
            this.keyButtonsLayout[62].setBounds(363, 162, 48, 27);
        }
        else {
            this.keyButtonsLayout[59].setBounds(274, 162, 41, 27);
            this.keyButtonsLayout[60].setBounds(315, 162, 54, 27);
            this.keyButtonsLayout[62].setBounds(370, 162, 41, 27);
        }
        // The fn cell sits at the top row next to the language button only while that button shows
        // ">"; otherwise it goes to x 425, y 55.
        if (this.languageButton.getText() == ">") {
            this.fnLabel.setBounds(377, 27, 28, 28);
            this.keyButtonsLayout[79].setBounds(377, 27, 28, 28);
        }
        else {
            this.fnLabel.setBounds(425, 55, 27, 27);
            this.keyButtonsLayout[79].setBounds(425, 55, 27, 27);
        }
    }
    
    /**
     * Sun style: undoes Mac swaps, moves every base cell 54 px right to free a left column, then
     * fills that column and the top row from the Sun alternates.
     */
    void layoutModifierKeys() {
        // compactMode still holds the previous style here, so the function row is restored only
        // when leaving Mac style.
        if (this.compactMode) {
            for (int i = 64; i < 76; ++i) {
                this.keyButtonsLayout[i].copyFrom(this.keyButtons[i]);
            }
        }
        // Cell 40 is restored for the languages that used setEditModeB.
        if (this.keypadMode) {
            this.keyButtonsLayout[40].copyFrom(this.keyButtons[40]);
        }
        // Mac style replaced cells 77 and 105; copying them from the master undoes that whatever
        // the previous style was.
        this.keyButtonsLayout[77].copyFrom(this.keyButtons[77]);
        this.keyButtonsLayout[105].copyFrom(this.keyButtons[105]);
        // Example: cell 0 at x 0 moves to x 54, and cell 106 ('/' on the numpad) from x 546 to
        // 600.
        for (int j = 0; j < 114; ++j) {
            this.keyButtonsLayout[j].moveX(54);
        }
        for (int k = 114; k < this.keyButtonsLayout.length; ++k) {
            this.keyButtonsLayout[k].setBounds(0, 0, 0, 0);
        }
        // Live 114–117 take alternates 116–119, a row at y 27 from x 573, and the loop puts
        // alternates 120–130, the left column at x 0 and 27, into live 119–129.
        this.keyButtonsLayout[114].copyFrom(this.keyButtons[116]);
        this.keyButtonsLayout[115].copyFrom(this.keyButtons[117]);
        this.keyButtonsLayout[116].copyFrom(this.keyButtons[118]);
        this.keyButtonsLayout[117].copyFrom(this.keyButtons[119]);
        for (int l = 120; l < 131; ++l) {
            this.keyButtonsLayout[l - 1].copyFrom(this.keyButtons[l]);
        }
        // The LED hit areas move to the top row at y 0, x 570, 597 and 624, with sideHitArea at x
        // 651.
        SoftKeyboard.leftHitArea.setBounds(570, 0, 27, 27);
        SoftKeyboard.middleHitArea.setBounds(597, 0, 27, 27);
        SoftKeyboard.rightHitArea.setBounds(624, 0, 27, 27);
        SoftKeyboard.sideHitArea.setBounds(651, 1, 27, 25);
        // Bottom-row modifiers take the Sun alternates, and cell 61 is disabled.
        this.keyButtonsLayout[89].copyFrom(this.keyButtons[162]);
        this.keyButtonsLayout[90].copyFrom(this.keyButtons[114]);
        this.keyButtonsLayout[59].copyFrom(this.keyButtons[115]);
        this.keyButtonsLayout[60].copyFrom(this.keyButtons[157]);
        this.keyButtonsLayout[61].setBounds(0, 0, 0, 0);
        this.keyButtonsLayout[62].copyFrom(this.keyButtons[160]);
    }
    
    /**
     * Sun-style pass that selectLanguage runs after placing language cells at PC coordinates: it
     * sets Sun visibility, swaps the bottom-row modifiers, and moves the language-specific cells
     * 54 px right to match the base cells shifted earlier.
     */
    void layoutCtrlKeys() {
        this.layoutCompactMode();
        this.keyButtonsLayout[61].setBounds(0, 0, 0, 0);
        // Cell 90 is redefined in place at x 95 with code 18, VK_ALT, and keyHighlightL as its
        // label.
        this.keyButtonsLayout[90].setAll(95, 162, 27, 27, 18, '?', 2, 1, this.keyHighlightL);
        this.keyButtonsLayout[89].copyFrom(this.keyButtons[114]);
        this.keyButtonsLayout[60].copyFrom(this.keyButtons[115]);
        this.keyButtonsLayout[59].copyFrom(this.keyButtons[157]);
        // capsIndicator is placed over alternate 157 (x 369, 54 wide) before index 7 nudges it
        // below.
        this.capsIndicator.setBounds(this.keyButtons[157].bounds);
        this.keyButtonsLayout[62].copyFrom(this.keyButtons[160]);
        if (this.extendedMode) {
            // selectLanguage index 8: the cells its case set at PC x get +54, the three extra
            // bottom cells are disabled, and alternate 165, a 165 px space bar at x 163, takes
            // cell 55.
            if (this.koreanMode) {
                System.out.println("ko");
                this.keyButtonsLayout[27].moveX(54);
                this.keyButtonsLayout[39].moveX(54);
                this.keyButtonsLayout[40].moveX(54);
                this.keyButtonsLayout[41].moveX(54);
                this.keyButtonsLayout[42].moveX(54);
                this.keyButtonsLayout[13].moveX(54);
                this.keyButtonsLayout[14].moveX(54);
                this.keyButtonsLayout[52].moveX(54);
                this.keyButtonsLayout[56].setBounds(0, 0, 0, 0);
                this.keyButtonsLayout[57].setBounds(0, 0, 0, 0);
                this.keyButtonsLayout[58].setBounds(0, 0, 0, 0);
                this.keyButtonsLayout[90].setAll(95, 162, 27, 27, 18, '?', 2, 1, this.keyHighlightL);
                this.keyButtonsLayout[55].copyFrom(this.keyButtons[165]);
                this.keyButtonsLayout[59].setCode(263);
                this.keyButtonsLayout[62].setCode(18194);
            }
            // selectLanguage index 7: cell 13 is dropped and cell 14 is moved 27 and widened 27,
            // so from PC x 378, width 33, it ends at x 405, width 60, covering 405–465, the span
            // that 13 and 14 would have after the 54 px shift.
            if (this.simplifiedMode) {
                this.keyButtonsLayout[0].code = 18182;
                this.keyButtonsLayout[13].setBounds(0, 0, 0, 0);
                this.keyButtonsLayout[27].moveX(54);
                this.keyButtonsLayout[39].moveX(54);
                this.keyButtonsLayout[40].moveX(54);
                this.keyButtonsLayout[41].moveX(54);
                this.keyButtonsLayout[14].moveX(27);
                this.keyButtonsLayout[14].growWidth(27);
                this.keyButtonsLayout[25].moveX(54);
                this.keyButtonsLayout[26].moveX(54);
                // Cells 53 to 62 follow the base shift; 59, 60, 61 and 62 are then overwritten by
                // alternates below.
                for (int i = 53; i < 63; ++i) {
                    this.keyButtonsLayout[i].moveX(54);
                }
                this.keyButtonsLayout[89].copyFrom(this.keyButtons[162]);
                this.keyButtonsLayout[90].copyFrom(this.keyButtons[114]);
                this.keyButtonsLayout[60].copyFrom(this.keyButtons[163]);
                this.keyButtonsLayout[59].copyFrom(this.keyButtons[164]);
                this.keyButtonsLayout[61].setBounds(0, 0, 0, 0);
                this.keyButtonsLayout[62].copyFrom(this.keyButtons[161]);
                // capsIndicator moves 5 px left of the alternate 157 position set above.
                this.capsIndicator.setLocation(this.capsIndicator.getX() - 5, this.capsIndicator.getY());
                this.scrollIndicator.setBounds(this.keyButtons[161].bounds);
            }
            // selectLanguage index 0: only the cells that case changed are moved; its cell 39 is
            // zero-sized, so it is left alone.
            if (this.japaneseMode) {
                this.keyButtonsLayout[13].moveX(54);
                this.keyButtonsLayout[14].moveX(54);
                this.keyButtonsLayout[40].moveX(54);
                this.keyButtonsLayout[41].moveX(54);
                this.keyButtonsLayout[62].setCode(18187);
            }
        }
        else {
            // Non-extended languages: setEditModeA, setEditModeB and setPressKey placed cells 41
            // and 42 (setPressKey also 39) at PC x, and the flag each one set picks which of those
            // cells now get +54.
            this.keyButtonsLayout[55].copyFrom(this.keyButtons[165]);
            this.keyButtonsLayout[56].setBounds(0, 0, 0, 0);
            this.keyButtonsLayout[57].setBounds(0, 0, 0, 0);
            this.keyButtonsLayout[58].setBounds(0, 0, 0, 0);
            if (this.keypadMode) {
                this.keyButtonsLayout[41].moveX(54);
                this.keyButtonsLayout[42].moveX(54);
            }
            if (this.altGrMode) {
                this.keyButtonsLayout[39].moveX(54);
                this.keyButtonsLayout[41].moveX(54);
                this.keyButtonsLayout[42].moveX(54);
            }
            if (this.specialMode) {
                this.keyButtonsLayout[41].moveX(54);
                this.keyButtonsLayout[42].moveX(54);
            }
        }
    }
    
    /**
     * PC-style bottom-row pass run by selectLanguage. For indices 8 and 7 it sets the same
     * bottom-row cells their selectLanguage cases set and restores the left modifiers from the
     * master; every other language, index 0 included, gets master cells 55, 59–62, 89 and 90.
     */
    void layoutAltKeys() {
        if (this.extendedMode && !this.japaneseMode) {
            if (this.koreanMode) {
                this.keyButtonsLayout[88].copyFrom(this.keyButtons[88]);
                this.keyButtonsLayout[89].copyFrom(this.keyButtons[89]);
                this.keyButtonsLayout[90].copyFrom(this.keyButtons[90]);
                this.keyButtonsLayout[52].setAll(305, 135, 27, 27, 47, '/', 3, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[55].setAll(136, 162, 111, 27, 32, ' ', 3, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[56].setAll(109, 162, 27, 27, 263, '\u00ff', 3, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[57].setAll(247, 162, 27, 27, 18194, '\u00ff', 1, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[59].setAll(274, 162, 41, 27, 18, '\u00ff', 1, 1, this.keyHighlightM);
                this.keyButtonsLayout[60].copyFrom(this.keyButtons[60]);
                this.keyButtonsLayout[61].copyFrom(this.keyButtons[61]);
                this.keyButtonsLayout[62].copyFrom(this.keyButtons[62]);
            }
            else if (this.simplifiedMode) {
                this.keyButtonsLayout[88].copyFrom(this.keyButtons[88]);
                this.keyButtonsLayout[89].copyFrom(this.keyButtons[89]);
                this.keyButtonsLayout[90].copyFrom(this.keyButtons[90]);
                this.keyButtonsLayout[55].setBounds(135, 162, 94, 27);
                this.keyButtonsLayout[56].setAll(109, 162, 27, 27, 29, '?', 2, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[57].setAll(229, 162, 27, 27, 28, '?', 3, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[58].setAll(256, 162, 27, 27, 241, '?', 3, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[59].setAll(284, 162, 27, 27, 18, '\u00ff', 3, 1, this.keyHighlightM);
                this.keyButtonsLayout[60].setAll(310, 162, 27, 27, 18178, '?', 3, 1, this.keyHighlightH);
                this.keyButtonsLayout[61].setAll(337, 162, 27, 27, 525, '?', 3, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[62].setAll(363, 162, 48, 27, 17, '\u00ff', 3, 1, this.keyHighlightF);
            }
        }
        else {
            this.keyButtonsLayout[89].copyFrom(this.keyButtons[89]);
            this.keyButtonsLayout[90].copyFrom(this.keyButtons[90]);
            this.keyButtonsLayout[55].copyFrom(this.keyButtons[55]);
            this.keyButtonsLayout[59].copyFrom(this.keyButtons[59]);
            this.keyButtonsLayout[60].copyFrom(this.keyButtons[60]);
            this.keyButtonsLayout[61].copyFrom(this.keyButtons[61]);
            this.keyButtonsLayout[62].copyFrom(this.keyButtons[62]);
        }
    }
    
    /**
     * Mac-style pass run by selectLanguage for every language while compactMode is true: redraws
     * the Mac overlays, disables cell 61, and sizes cells 59, 60 and 62 with the same two sets of
     * bounds as layoutShiftedKeys.
     */
    void layoutJapaneseKeys() {
        this.layoutSpecialVisibility();
        this.keyButtonsLayout[61].setBounds(0, 0, 0, 0);
        // Chosen by the combo's current index rather than the mode flags; 7 is the "Japanese"
        // entry.
        if (this.layoutCombo.getSelectedIndex() == 7) {
            this.keyButtonsLayout[59].setBounds(284, 162, 27, 27);
            this.keyButtonsLayout[60].setBounds(310, 162, 54, 27);
            this.keyButtonsLayout[62].setBounds(363, 162, 48, 27);
        }
        else {
            this.keyButtonsLayout[59].setBounds(274, 162, 41, 27);
            this.keyButtonsLayout[60].setBounds(315, 162, 54, 27);
            this.keyButtonsLayout[62].setBounds(370, 162, 41, 27);
        }
    }
    
    /**
     * Language-specific Sun overlays and LEDs, switched as one group.
     */
    void setIndicatorsVisible(final boolean visible) {
        this.composeOnLabel.setVisible(visible);
        this.sunJpConvert3OnLabel.setVisible(visible);
        this.sunJpConvert3Label.setVisible(visible);
        this.chineseSunLabel.setVisible(visible);
        this.koreanSunLabel.setVisible(visible);
        this.japaneseSunLabel.setVisible(visible);
        this.jpLedLabel.setVisible(visible);
        this.koLedLabel.setVisible(visible);
    }
    
    /**
     * Overlays shown for style 1: layoutCompactMode turns this group on, hides the two convert
     * labels again and shows them back only for index 7.
     */
    void setSecondaryLabelsVisible(final boolean visible) {
        this.convertLabel1.setVisible(visible);
        this.convertLabel2.setVisible(visible);
        this.composeOffLabel.setVisible(visible);
        this.capsIndicator.setVisible(visible);
        this.scrollIndicator.setVisible(visible);
        this.sunAltLabelA.setVisible(visible);
        this.sunAltLabelB.setVisible(visible);
        this.sunLedLabel.setVisible(visible);
        this.sideMultiLabel.setVisible(visible);
        this.sideTopMultiLabel.setVisible(visible);
        this.sunAltKeyLabel.setVisible(visible);
        this.sunRightCompLabel.setVisible(visible);
        this.sunJpAltGrLabel.setVisible(visible);
        this.altGrKeyLabel.setVisible(visible);
    }
    
    /**
     * Overlays shown for style 2 by layoutSpecialVisibility and hidden by the other two styles.
     */
    void setTertiaryLabelsVisible(final boolean visible) {
        this.fnLabel.setVisible(visible);
        this.fnHighlight.setVisible(visible);
        this.keyHighlightO.setVisible(visible);
        this.keyHighlightP.setVisible(visible);
        this.keyHighlightQ.setVisible(visible);
        this.keyHighlightR.setVisible(visible);
        this.keyHighlightS.setVisible(visible);
        this.keyHighlightT.setVisible(visible);
        this.macJpCtrlLabel.setVisible(visible);
        this.commandLargeLabel.setVisible(visible);
        this.commandSmallLabel.setVisible(visible);
    }
    
    /**
     * PC-style visibility: hides all three overlay groups and, when leaving Sun style, moves the
     * chrome back 54 px; the key cells need no shift here because layoutNormalKeys already
     * recopied them.
     */
    void resetLayoutVisibility() {
        this.setIndicatorsVisible(false);
        this.setSecondaryLabelsVisible(false);
        this.setTertiaryLabelsVisible(false);
        if (this.layoutActive) {
            this.shiftKeysLeft(54);
        }
    }
    
    /**
     * Mac-style visibility: hides the Sun overlays and every LED and indicator label, shows the
     * Mac group, then picks the small or large command overlay by language.
     */
    void layoutSpecialVisibility() {
        this.setIndicatorsVisible(false);
        this.setSecondaryLabelsVisible(false);
        this.numpadLabel.setVisible(false);
        this.shiftLabel.setVisible(false);
        this.capsIndicator.setVisible(false);
        this.scrollIndicator.setVisible(false);
        this.capsLedLabel.setVisible(false);
        this.scrollLedLabel.setVisible(false);
        this.numLedLabel.setVisible(false);
        this.setCapsIndicatorVisible(false);
        this.keyHighlightR.setBounds(0, 163, 109, 27);
        this.setTertiaryLabelsVisible(true);
        if (this.layoutActive) {
            this.shiftKeysLeft(54);
        }
        // For index 7 the small command overlay shows and macJpCtrlLabel replaces keyHighlightT;
        // otherwise the large command overlay shows and keyHighlightT takes alternate 156's x,
        // 370.
        if (this.extendedMode && this.simplifiedMode) {
            this.keyHighlightS.setBounds(311, 163, 55, 27);
            this.keyHighlightT.setIcon(this.macJpCtrlIcon);
            this.keyHighlightT.setBounds(361, 163, 49, 27);
            this.commandSmallLabel.setVisible(true);
            this.commandLargeLabel.setVisible(false);
            this.keyHighlightT.setVisible(false);
            this.macJpCtrlLabel.setVisible(true);
        }
        else {
            this.keyHighlightS.setBounds(315, 163, 55, 27);
            this.keyHighlightT.setIcon(this.macBottomMultiIcon3);
            this.keyHighlightT.setBounds(this.keyButtons[156].getX(), 163, 41, 27);
            this.commandLargeLabel.setVisible(true);
            this.commandSmallLabel.setVisible(false);
            this.keyHighlightT.setVisible(true);
            this.macJpCtrlLabel.setVisible(false);
        }
    }
    
    /**
     * Sun-style visibility, run by setLayoutStyle(1) and again through layoutCtrlKeys on each
     * language change. It replays the stored lock states, shows the language overlay for index 0,
     * 8 or 7, and shifts the chrome right only when not already shifted; the call from
     * layoutCtrlKeys runs only while layoutActive is true, so it never shifts twice.
     */
    void layoutCompactMode() {
        this.setTertiaryLabelsVisible(false);
        this.setIndicatorsVisible(false);
        this.setSecondaryLabelsVisible(true);
        this.convertLabel1.setVisible(false);
        this.convertLabel2.setVisible(false);
        this.composeOnLabel.setBounds(655, 0, 31, 26);
        this.composeOffLabel.setBounds(655, 0, 31, 26);
        this.sunJpConvert3OnLabel.setBounds(533, 2, 27, 24);
        this.sunJpConvert3Label.setBounds(533, 2, 27, 24);
        // Replayed here because setCapsLockState and setScrollLockState decide visibility by the
        // current language.
        this.setCapsLockState(this.capsLocked);
        this.setScrollLockState(this.scrollLocked);
        if (this.extendedMode && this.japaneseMode) {
            this.chineseSunLabel.setVisible(true);
        }
        if (this.extendedMode && this.koreanMode) {
            this.koLedLabel.setVisible(true);
            this.koreanSunLabel.setVisible(true);
        }
        // Index 7 swaps altGrKeyLabel for sunJpAltGrLabel and places the right compose overlay at
        // x 363, 54 wide; other languages get x 368, 55 wide.
        if (this.extendedMode && this.simplifiedMode) {
            this.japaneseSunLabel.setVisible(true);
            this.altGrKeyLabel.setVisible(false);
            this.sunJpAltGrLabel.setVisible(true);
            this.sunRightCompLabel.setBounds(363, 163, 54, 27);
            this.jpLedLabel.setVisible(true);
            this.convertLabel1.setVisible(true);
            this.convertLabel2.setVisible(true);
        }
        else {
            this.sunRightCompLabel.setBounds(368, 163, 55, 27);
            this.altGrKeyLabel.setVisible(true);
            this.sunJpAltGrLabel.setVisible(false);
        }
        if (!this.layoutActive) {
            this.shiftKeysRight(54);
        }
    }
    
    /**
     * Moves the chrome n px right: language button, LEDs, background, indicators, highlight labels
     * D to M, the numpad delete label and both combos. The LED labels also go to y 0, the Sun LED
     * row. Component.move is the older form of setLocation.
     */
    void shiftKeysRight(final int n) {
        this.languageButton.move(this.languageButton.getX() + n, this.languageButton.getY());
        this.capsLedLabel.move(this.capsLedLabel.getX() + n, 0);
        this.scrollLedLabel.move(this.scrollLedLabel.getX() + n, 0);
        this.numLedLabel.move(this.numLedLabel.getX() + n, 0);
        this.keyboardBackground.move(this.keyboardBackground.getX() + n, this.keyboardBackground.getY());
        this.hoverHighlight.move(n, 0);
        this.popupHighlight.move(n, 0);
        this.popupLabelPrimary.move(n, 0);
        this.popupLabelSecondary.move(n, 0);
        this.numpadLabel.move(this.numpadLabel.getX() + n, this.numpadLabel.getY());
        this.shiftLabel.move(this.shiftLabel.getX() + n, this.shiftLabel.getY());
        this.capsIndicator.move(this.capsIndicator.getX() + n, this.capsIndicator.getY());
        this.scrollIndicator.move(this.scrollIndicator.getX() + n, this.scrollIndicator.getY());
        this.keypadImage.move(this.keypadImage.getX() + n, this.keypadImage.getY());
        this.keyHighlightD.move(this.keyHighlightD.getX() + n, this.keyHighlightD.getY());
        this.keyHighlightE.move(this.keyHighlightE.getX() + n, this.keyHighlightE.getY());
        this.keyHighlightF.move(this.keyHighlightF.getX() + n, this.keyHighlightF.getY());
        this.keyHighlightG.move(this.keyHighlightG.getX() + n, this.keyHighlightG.getY());
        this.keyHighlightH.move(this.keyHighlightH.getX() + n, this.keyHighlightG.getY());
        this.keyHighlightI.move(this.keyHighlightI.getX() + n, this.keyHighlightI.getY());
        this.keyHighlightJ.move(this.keyHighlightJ.getX() + n, this.keyHighlightJ.getY());
        this.keyHighlightK.move(this.keyHighlightK.getX() + n, this.keyHighlightK.getY());
        this.keyHighlightL.move(this.keyHighlightL.getX() + n, this.keyHighlightL.getY());
        this.keyHighlightM.move(this.keyHighlightM.getX() + n, this.keyHighlightM.getY());
        this.germanDeleteLabel.move(this.germanDeleteLabel.getX() + n, this.germanDeleteLabel.getY());
        this.layoutCombo.move(this.layoutCombo.getX() + n, this.layoutCombo.getY());
        this.subLayoutCombo.move(this.subLayoutCombo.getX() + n, this.subLayoutCombo.getY());
    }
    
    /**
     * Inverse of shiftKeysRight, returning the LED labels to y 27, the row buildKeyboardLayout
     * uses.
     */
    void shiftKeysLeft(final int n) {
        this.languageButton.move(this.languageButton.getX() - n, this.languageButton.getY());
        this.capsLedLabel.move(this.capsLedLabel.getX() - n, 27);
        this.scrollLedLabel.move(this.scrollLedLabel.getX() - n, 27);
        this.numLedLabel.move(this.numLedLabel.getX() - n, 27);
        this.keyboardBackground.move(this.keyboardBackground.getX() - n, this.keyboardBackground.getY());
        this.hoverHighlight.move(n, 0);
        this.popupHighlight.move(n, 0);
        this.popupLabelPrimary.move(n, 0);
        this.popupLabelSecondary.move(n, 0);
        this.numpadLabel.move(this.numpadLabel.getX() - n, this.numpadLabel.getY());
        this.shiftLabel.move(this.shiftLabel.getX() - n, this.shiftLabel.getY());
        this.capsIndicator.move(this.capsIndicator.getX() - n, this.capsIndicator.getY());
        this.scrollIndicator.move(this.scrollIndicator.getX() - n, this.scrollIndicator.getY());
        this.keypadImage.move(this.keypadImage.getX() - n, this.keypadImage.getY());
        this.keyHighlightD.move(this.keyHighlightD.getX() - n, this.keyHighlightD.getY());
        this.keyHighlightE.move(this.keyHighlightE.getX() - n, this.keyHighlightE.getY());
        this.keyHighlightF.move(this.keyHighlightF.getX() - n, this.keyHighlightF.getY());
        this.keyHighlightG.move(this.keyHighlightG.getX() - n, this.keyHighlightG.getY());
        this.keyHighlightH.move(this.keyHighlightH.getX() - n, this.keyHighlightG.getY());
        this.keyHighlightI.move(this.keyHighlightI.getX() - n, this.keyHighlightI.getY());
        this.keyHighlightJ.move(this.keyHighlightJ.getX() - n, this.keyHighlightJ.getY());
        this.keyHighlightK.move(this.keyHighlightK.getX() - n, this.keyHighlightK.getY());
        this.keyHighlightL.move(this.keyHighlightL.getX() - n, this.keyHighlightL.getY());
        this.keyHighlightM.move(this.keyHighlightM.getX() - n, this.keyHighlightM.getY());
        this.germanDeleteLabel.move(this.germanDeleteLabel.getX() - n, this.germanDeleteLabel.getY());
        this.layoutCombo.move(this.layoutCombo.getX() - n, this.layoutCombo.getY());
        this.subLayoutCombo.move(this.subLayoutCombo.getX() - n, this.subLayoutCombo.getY());
    }
    
    /**
     * Runs at the start of selectLanguage, before the switch resets the flags, so it sees the
     * previous language. For an extended previous language it restores from the master each cell
     * that language's case overwrote, adds +54 in Sun style, and puts back Sun's cell 62. Example:
     * going from index 8 to index 2 in PC style restores cells 13, 14, 27, 39–42, 52, 55–57 and 59
     * before setEditModeA runs.
     */
    private void applyCurrentModeKeys() {
        if (this.extendedMode) {
            if (this.japaneseMode) {
                this.keyButtonsLayout[13].copyFrom(this.keyButtons[13]);
                this.keyButtonsLayout[14].copyFrom(this.keyButtons[14]);
                this.keyButtonsLayout[39].copyFrom(this.keyButtons[39]);
                this.keyButtonsLayout[40].copyFrom(this.keyButtons[40]);
                if (this.layoutActive) {
                    this.keyButtonsLayout[13].moveX(54);
                    this.keyButtonsLayout[14].moveX(54);
                    this.keyButtonsLayout[39].moveX(54);
                    this.keyButtonsLayout[40].moveX(54);
                    this.keyButtonsLayout[61].setBounds(0, 0, 0, 0);
                    this.keyButtonsLayout[62].copyFrom(this.keyButtons[157]);
                }
            }
            else if (this.koreanMode) {
                this.keyButtonsLayout[13].copyFrom(this.keyButtons[13]);
                this.keyButtonsLayout[14].copyFrom(this.keyButtons[14]);
                this.keyButtonsLayout[27].copyFrom(this.keyButtons[27]);
                this.keyButtonsLayout[39].copyFrom(this.keyButtons[39]);
                this.keyButtonsLayout[40].copyFrom(this.keyButtons[40]);
                this.keyButtonsLayout[41].copyFrom(this.keyButtons[41]);
                this.keyButtonsLayout[42].copyFrom(this.keyButtons[42]);
                this.keyButtonsLayout[52].copyFrom(this.keyButtons[52]);
                this.keyButtonsLayout[55].copyFrom(this.keyButtons[55]);
                this.keyButtonsLayout[56].copyFrom(this.keyButtons[56]);
                this.keyButtonsLayout[57].copyFrom(this.keyButtons[57]);
                this.keyButtonsLayout[59].copyFrom(this.keyButtons[59]);
                if (this.layoutActive) {
                    this.keyButtonsLayout[13].moveX(54);
                    this.keyButtonsLayout[14].moveX(54);
                    this.keyButtonsLayout[27].moveX(54);
                    this.keyButtonsLayout[39].moveX(54);
                    this.keyButtonsLayout[40].moveX(54);
                    this.keyButtonsLayout[41].moveX(54);
                    this.keyButtonsLayout[42].moveX(54);
                    this.keyButtonsLayout[52].moveX(54);
                    this.keyButtonsLayout[55].moveX(54);
                    this.keyButtonsLayout[56].moveX(54);
                    this.keyButtonsLayout[57].moveX(54);
                    this.keyButtonsLayout[59].moveX(54);
                    this.keyButtonsLayout[61].setBounds(0, 0, 0, 0);
                    this.keyButtonsLayout[62].copyFrom(this.keyButtons[157]);
                }
            }
            else if (this.simplifiedMode) {
                this.keyButtonsLayout[13].copyFrom(this.keyButtons[13]);
                this.keyButtonsLayout[14].copyFrom(this.keyButtons[14]);
                this.keyButtonsLayout[25].copyFrom(this.keyButtons[25]);
                this.keyButtonsLayout[26].copyFrom(this.keyButtons[26]);
                this.keyButtonsLayout[27].copyFrom(this.keyButtons[27]);
                this.keyButtonsLayout[39].copyFrom(this.keyButtons[39]);
                this.keyButtonsLayout[40].copyFrom(this.keyButtons[40]);
                this.keyButtonsLayout[41].copyFrom(this.keyButtons[41]);
                this.keyButtonsLayout[42].copyFrom(this.keyButtons[42]);
                this.keyButtonsLayout[52].copyFrom(this.keyButtons[52]);
                this.keyButtonsLayout[53].copyFrom(this.keyButtons[53]);
                this.keyButtonsLayout[54].copyFrom(this.keyButtons[54]);
                this.keyButtonsLayout[55].copyFrom(this.keyButtons[55]);
                this.keyButtonsLayout[56].copyFrom(this.keyButtons[56]);
                this.keyButtonsLayout[57].copyFrom(this.keyButtons[57]);
                this.keyButtonsLayout[59].copyFrom(this.keyButtons[59]);
                this.keyButtonsLayout[58].copyFrom(this.keyButtons[58]);
                this.keyButtonsLayout[60].copyFrom(this.keyButtons[60]);
                this.keyButtonsLayout[61].copyFrom(this.keyButtons[61]);
                this.keyButtonsLayout[62].copyFrom(this.keyButtons[62]);
                if (this.layoutActive) {
                    this.keyButtonsLayout[13].moveX(54);
                    this.keyButtonsLayout[14].moveX(54);
                    this.keyButtonsLayout[25].moveX(54);
                    this.keyButtonsLayout[26].moveX(54);
                    this.keyButtonsLayout[27].moveX(54);
                    this.keyButtonsLayout[39].moveX(54);
                    this.keyButtonsLayout[40].moveX(54);
                    this.keyButtonsLayout[41].moveX(54);
                    this.keyButtonsLayout[42].moveX(54);
                    this.keyButtonsLayout[52].moveX(54);
                    this.keyButtonsLayout[53].moveX(54);
                    this.keyButtonsLayout[54].moveX(54);
                    this.keyButtonsLayout[55].moveX(54);
                    this.keyButtonsLayout[56].moveX(54);
                    this.keyButtonsLayout[57].moveX(54);
                    this.keyButtonsLayout[59].moveX(54);
                    this.keyButtonsLayout[58].moveX(54);
                    this.keyButtonsLayout[60].moveX(54);
                    this.keyButtonsLayout[61].setBounds(0, 0, 0, 0);
                    this.keyButtonsLayout[62].copyFrom(this.keyButtons[157]);
                }
            }
        }
    }
    
    // 0: PC, 1: Sun, 2: Mac keyboard style
    void setLayoutStyle(final int style) {
        // Helpers run before the flags are written, so layoutActive and compactMode still describe
        // the previous style while the helpers decide whether to undo its shifts and swaps.
        switch (style) {
            case 0: {
                // compactMode is cleared first here, so the selectLanguage call inside
                // layoutNormalKeys skips the Mac-only layoutJapaneseKeys.
                this.compactMode = false;
                this.layoutNormalKeys();
                this.resetLayoutVisibility();
                this.layoutActive = false;
                break;
            }
            case 1: {
                this.layoutModifierKeys();
                this.layoutCompactMode();
                this.layoutActive = true;
                this.compactMode = false;
                break;
            }
            case 2: {
                this.layoutShiftedKeys();
                this.layoutSpecialVisibility();
                this.layoutActive = false;
                this.compactMode = true;
                break;
            }
            // Any other value behaves like 0, except that compactMode is cleared after the
            // helpers.
            default: {
                this.layoutNormalKeys();
                this.resetLayoutVisibility();
                this.layoutActive = false;
                this.compactMode = false;
                break;
            }
        }
        // The modifier highlight labels are placed on whatever cells now fill slots 88, 86, 41,
        // 89, 90, 62, 59, 54 and 61, so a zero-sized slot leaves its highlight zero-sized.
        this.keyHighlightE.setBounds(this.keyButtonsLayout[88].bounds);
        this.keyHighlightD.setBounds(this.keyButtonsLayout[86].bounds);
        this.keyHighlightI.setBounds(this.keyButtonsLayout[41].bounds);
        this.keyHighlightG.setBounds(this.keyButtonsLayout[89].bounds);
        this.keyHighlightL.setBounds(this.keyButtonsLayout[90].bounds);
        this.keyHighlightF.setBounds(this.keyButtonsLayout[62].bounds);
        this.keyHighlightM.setBounds(this.keyButtonsLayout[59].bounds);
        this.keyHighlightJ.setBounds(this.keyButtonsLayout[54].bounds);
        this.keyHighlightH.setBounds(this.keyButtonsLayout[61].bounds);
    }
    
    /**
     * Applies language selectedIndex in languageNames order. It releases sticky keys, undoes the
     * previous language's cells, and sets the background, the new language's cells at PC
     * coordinates and the mode flags. It then runs one style pass: layoutJapaneseKeys for Mac,
     * layoutCtrlKeys for Sun, layoutAltKeys for PC.
     */
    public void selectLanguage(final int selectedIndex) {
        // Hidden by default and shown again only by cases 4, 5, 10 and 12.
        this.germanDeleteLabel.setVisible(false);
        this.clearPressedKeys();
        this.applyCurrentModeKeys();
        switch (selectedIndex) {
            case 0: {
                this.keyboardBackground.setIcon(this.cnKeyboardIcon);
                // Index 0 splits the backspace span: cell 13 at 351 and a 33 px cell 14 at 378
                // together cover 351–411, which base cell 14 covered alone. Cell 39 is dropped and
                // cell 40 widened to 66 px from 345, also ending at 411.
                this.keyButtonsLayout[13].setAll(351, 54, 27, 27, 92, '?', 1, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[14].setAll(378, 54, 33, 27, 8, '?', 1, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[39].setBounds(0, 0, 0, 0);
                this.keyButtonsLayout[40].setAll(345, 108, 66, 27, 10, '\n', 1, 0, this.popupLabelPrimary);
                // setEditModeA clears the language flags, so this case sets them after calling it.
                this.setEditModeA();
                this.koreanMode = false;
                this.simplifiedMode = false;
                this.japaneseMode = true;
                this.extendedMode = true;
                break;
            }
            case 1: {
                this.keyboardBackground.setIcon(this.ukKeyboardIcon);
                this.setEditModeB();
                break;
            }
            case 2: {
                this.keyboardBackground.setIcon(this.usKeyboardIcon);
                this.setEditModeA();
                break;
            }
            case 3: {
                this.keyboardBackground.setIcon(this.frKeyboardIcon);
                this.setEditModeB();
                break;
            }
            case 4: {
                this.germanDeleteLabel.setVisible(true);
                this.keyboardBackground.setIcon(this.geKeyboardIcon);
                this.setEditModeB();
                break;
            }
            case 5: {
                this.germanDeleteLabel.setVisible(true);
                this.keyboardBackground.setIcon(this.huKeyboardIcon);
                this.setEditModeB();
                break;
            }
            case 6: {
                this.keyboardBackground.setIcon(this.itKeyboardIcon);
                this.setEditModeB();
                break;
            }
            case 7: {
                this.keyboardBackground.setIcon(this.jpKeyboardIcon);
                // Index 7 rewrites the right side of the number to shift rows and the whole bottom
                // row without a helper, so keypadMode, altGrMode and specialMode keep the previous
                // language's values.
                this.keyButtonsLayout[13].setAll(351, 54, 27, 27, 18182, '?', 1, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[27].setBounds(365, 81, 46, 27);
                this.keyButtonsLayout[39].setAll(345, 108, 27, 27, 92, '?', 1, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[40].setBounds(372, 108, 39, 27);
                this.keyButtonsLayout[41].setBounds(0, 135, 62, 27);
                this.keyButtonsLayout[14].setBounds(378, 54, 33, 27);
                this.keyButtonsLayout[25].setAll(311, 81, 27, 27, 512, '?', 1, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[26].setAll(338, 81, 27, 27, 93, '?', 1, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[53].setAll(331, 135, 27, 27, 18193, '?', 1, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[54].setBounds(358, 135, 52, 27);
                this.keyButtonsLayout[55].setBounds(135, 162, 94, 27);
                this.keyButtonsLayout[56].setAll(109, 162, 27, 27, 29, '?', 2, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[57].setAll(229, 162, 27, 27, 28, '?', 3, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[58].setAll(256, 162, 27, 27, 241, '?', 3, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[59].setAll(284, 162, 27, 27, 18, '\u00ff', 3, 1, this.keyHighlightM);
                this.keyButtonsLayout[60].setAll(310, 162, 27, 27, 18178, '?', 3, 1, this.keyHighlightH);
                this.keyButtonsLayout[61].setAll(337, 162, 27, 27, 525, '?', 3, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[62].setAll(363, 162, 48, 27, 17, '\u00ff', 3, 1, this.keyHighlightF);
                this.simplifiedMode = true;
                this.japaneseMode = false;
                this.koreanMode = false;
                this.extendedMode = true;
                break;
            }
            case 8: {
                this.keyboardBackground.setIcon(this.koKeyboardIcon);
                // Index 8 also uses no helper; cell 42 gets zero bounds and code 0, and cell 41
                // takes its room as a 62 px key.
                this.keyButtonsLayout[27].setAll(365, 81, 46, 27, 10, '\n', 1, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[39].setBounds(0, 0, 0, 0);
                this.keyButtonsLayout[40].setAll(345, 108, 66, 27, 10, '\n', 1, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[41].setAll(0, 135, 62, 27, 16, '?', 2, 1, this.keyHighlightI);
                this.keyButtonsLayout[42].setAll(0, 0, 0, 0, 0, '?', 1, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[13].setAll(351, 54, 27, 27, 92, '\\', 3, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[14].setAll(378, 54, 33, 27, 8, '?', 3, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[52].setAll(305, 135, 27, 27, 47, '/', 3, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[55].setAll(136, 162, 111, 27, 32, ' ', 3, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[56].setAll(109, 162, 27, 27, 263, '\u00ff', 3, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[57].setAll(247, 162, 27, 27, 18194, '\u00ff', 1, 0, this.popupLabelPrimary);
                this.keyButtonsLayout[59].setAll(274, 162, 41, 27, 18, '\u00ff', 1, 1, this.keyHighlightM);
                this.koreanMode = true;
                this.japaneseMode = false;
                this.simplifiedMode = false;
                this.extendedMode = true;
                break;
            }
            case 9: {
                this.keyboardBackground.setIcon(this.ptKeyboardIcon);
                // setPressKey puts '*' on cell 39 and splits the left of row 135 into a 34 px cell
                // 41 and a 27 px cell 42 at x 34.
                this.setPressKey('*', 0, 135, 34, 27, 34, 135, 27, 27);
                break;
            }
            case 10: {
                this.germanDeleteLabel.setVisible(true);
                this.keyboardBackground.setIcon(this.ruKeyboardIcon);
                this.setPressKey('*', 0, 135, 34, 27, 34, 135, 27, 27);
                break;
            }
            case 11: {
                this.keyboardBackground.setIcon(this.spKeyboardIcon);
                this.setEditModeB();
                // Cell 0 is written with an absolute x, and layoutCtrlKeys does not move it for
                // this language, so the Sun offset is added here.
                int x = 0;
                if (this.layoutActive) {
                    x = 54;
                }
                this.keyButtonsLayout[0].setAll(x, 54, 27, 27, 192, '`', 1, 0, this.popupLabelPrimary);
                break;
            }
            case 12: {
                this.germanDeleteLabel.setVisible(true);
                this.keyboardBackground.setIcon(this.swKeyboardIcon);
                this.setPressKey('}', 0, 135, 34, 27, 34, 135, 27, 27);
                break;
            }
            default: {
                this.keyboardBackground.setIcon(this.usIntKeyboardIcon);
                // The default case (index 13 and above) keeps cell 41 at 62 px and zero-sizes 42.
                this.setPressKey('}', 0, 135, 62, 27, 0, 0, 0, 0);
                break;
            }
        }
        // One style pass follows for the current style; the Sun pass also moves the cells just
        // placed.
        if (this.compactMode) {
            this.layoutJapaneseKeys();
        }
        if (this.layoutActive) {
            this.layoutCtrlKeys();
        }
        if (!this.layoutActive && !this.compactMode) {
            this.layoutAltKeys();
        }
        // PC style outside index 7 restores cells 60 and 61 from the master, replacing any
        // language change to them.
        if (!this.compactMode && !this.layoutActive && !this.simplifiedMode) {
            this.keyButtonsLayout[60].copyFrom(this.keyButtons[60]);
            this.keyButtonsLayout[61].copyFrom(this.keyButtons[61]);
        }
    }
    
    /**
     * Cell 41 spans x 0–62 on row 135 and cell 42 is zero-sized, so clicks there reach only cell
     * 41.
     */
    private void setEditModeA() {
        this.keyButtonsLayout[41].setBounds(0, 135, 62, 27);
        this.keyButtonsLayout[42].setBounds(0, 0, 0, 0);
        this.keypadMode = false;
        this.altGrMode = false;
        this.specialMode = true;
        this.extendedMode = false;
        this.japaneseMode = false;
        this.koreanMode = false;
        this.simplifiedMode = false;
    }
    
    /**
     * Splits the left end of row 135: cell 41 covers x 0–34 and cell 42 x 34–61.
     */
    private void setEditModeB() {
        this.keypadMode = true;
        this.altGrMode = false;
        this.specialMode = false;
        this.extendedMode = false;
        this.japaneseMode = false;
        this.koreanMode = false;
        this.simplifiedMode = false;
        this.keyButtonsLayout[41].setBounds(0, 135, 34, 27);
        this.keyButtonsLayout[42].setBounds(34, 135, 27, 27);
    }
    
    /**
     * ch becomes cell 39's char (code 92 at x 345); the two groups of four ints are the x, y,
     * width and height of cells 41 and 42.
     */
    private void setPressKey(final char ch, final int x1, final int y1, final int w2, final int h2, final int x2, final int y2, final int w3, final int h3) {
        this.keypadMode = false;
        this.altGrMode = true;
        this.specialMode = false;
        this.extendedMode = false;
        this.japaneseMode = false;
        this.koreanMode = false;
        this.simplifiedMode = false;
        this.keyButtonsLayout[39].setAll(345, 108, 27, 27, 92, ch, 1, 0, this.popupLabelPrimary);
        this.keyButtonsLayout[41].setBounds(x1, y1, w2, h2);
        this.keyButtonsLayout[42].setBounds(x2, y2, w3, h3);
    }
    
    /**
     * Wires icons to labels, places the fixed labels, adds children once, rebuilds both cell
     * tables from scratch, applies style 0 (and, when b is false, the sub-layout combo's style),
     * then registers mouse and combo listeners. Every call replaces all KeyCell objects, so
     * references to cells taken before the call are no longer entries of either table.
     */
    public void buildKeyboardLayout(final boolean b) {
        this.setFocusable(true);
        // Null layout: every child is placed by explicit bounds, which all the coordinates below
        // rely on.
        this.setLayout(null);
        this.hoverHighlight.setIcon(this.hoverIcon);
        this.popupHighlight.setIcon(this.hoverIcon);
        this.keyHighlightN.setIcon(this.pressedIconJ);
        this.keyHighlightJ.setIcon(this.pressedIconD);
        this.keyHighlightI.setIcon(this.pressedIconD);
        this.keyHighlightK.setIcon(this.pressedIconA);
        this.keyHighlightL.setIcon(this.pressedIconB);
        this.keyHighlightM.setIcon(this.pressedIconB);
        this.keyHighlightI.setVisible(false);
        this.keyHighlightJ.setVisible(false);
        this.keyHighlightE.setIcon(this.clickedHighlightIcon);
        this.keyHighlightF.setIcon(this.clickedHighlightIcon);
        this.keyHighlightG.setIcon(this.clickedHighlightIcon);
        this.keyHighlightH.setIcon(this.clickedHighlightIcon);
        this.popupLabelPrimary.setIcon(this.clickedHighlightIcon);
        this.popupLabelSecondary.setIcon(this.clickedHighlightIcon);
        this.numpadLabel.setIcon(this.clickedHighlightIcon);
        this.shiftLabel.setIcon(this.clickedHighlightIcon);
        this.capsIndicator.setIcon(this.clickedHighlightIcon);
        this.scrollIndicator.setIcon(this.clickedHighlightIcon);
        this.keyHighlightD.setIcon(this.pressedIconC);
        this.fnLabel.setIcon(this.fnIcon);
        this.fnHighlight.setIcon(this.clearIcon);
        this.altGrKeyLabel.setIcon(this.sunAltGrKeyIcon);
        this.macAltGrLabel.setIcon(this.macRightOptKeyIcon);
        this.sunJpAltGrLabel.setIcon(this.sunJpAltGrBgIcon);
        this.macJpCtrlLabel.setIcon(this.macJpCtrlIcon);
        this.chineseSunLabel.setIcon(this.sunCnKeyboardIcon);
        this.koreanSunLabel.setIcon(this.sunKoKeyboardIcon);
        this.japaneseSunLabel.setIcon(this.sunJpKeyboardIcon);
        this.convertLabel1.setIcon(this.sunJpConvertIcon1);
        this.convertLabel2.setIcon(this.sunJpConvertIcon2);
        this.keyHighlightO.setIcon(this.macTopRightMultiIcon1);
        this.keyHighlightP.setIcon(this.macTopRightMultiIcon2);
        this.keyHighlightQ.setIcon(this.macTopLeftMultiIcon);
        this.keyHighlightR.setIcon(this.macBottomMultiIcon1);
        this.keyHighlightS.setIcon(this.macBottomMultiIcon2);
        this.keyHighlightT.setIcon(this.macBottomMultiIcon3);
        this.commandLargeLabel.setIcon(this.commandLargeIcon);
        this.commandSmallLabel.setIcon(this.commandSmallIcon);
        this.commandLargeLabel.setBounds(274, 163, 41, 27);
        this.commandSmallLabel.setBounds(283, 163, 27, 27);
        this.keyHighlightO.setBounds(425, 28, 81, 27);
        this.keyHighlightP.setBounds(519, 27, 109, 27);
        this.keyHighlightQ.setBounds(26, 27, 378, 28);
        this.keyHighlightR.setBounds(0, 163, 109, 27);
        this.keyHighlightS.setBounds(342, 163, 54, 27);
        this.keyHighlightT.setBounds(373, 173, 43, 27);
        this.fnHighlight.setBounds(519, 55, 27, 27);
        this.fnLabel.setBounds(425, 55, 27, 27);
        this.sideMultiLabel.setIcon(this.sideMultiIcon);
        this.sideTopMultiLabel.setIcon(this.sunTopMultiIcon);
        this.sunAltKeyLabel.setIcon(this.sunAltKeyIcon);
        this.sunRightCompLabel.setIcon(this.sunRightCompIcon);
        this.sunLedLabel.setIcon(this.sunLedIcon);
        this.sunAltLabelA.setIcon(this.sunAltIcon);
        this.sunAltLabelB.setIcon(this.sunAltIcon);
        this.sunLedLabel.setBounds(572, 0, 82, 27);
        this.sideMultiLabel.setBounds(0, 27, 54, 163);
        this.sideTopMultiLabel.setBounds(573, 27, 109, 27);
        this.sunAltKeyLabel.setBounds(95, 163, 27, 27);
        this.sunRightCompLabel.setBounds(369, 163, 53, 27);
        this.sunJpAltGrLabel.setBounds(417, 163, 48, 27);
        this.macJpCtrlLabel.setBounds(363, 163, 49, 27);
        this.altGrKeyLabel.setBounds(422, 163, 41, 27);
        this.composeOnLabel.setIcon(this.composeOnIcon);
        this.composeOffLabel.setIcon(this.composeOffIcon);
        this.composeOnLabel.setVisible(false);
        this.sunJpConvert3OnLabel.setIcon(this.sunJpConvert3OnIcon);
        this.sunJpConvert3Label.setIcon(this.sunJpConvert3Icon);
        this.sunJpConvert3OnLabel.setVisible(false);
        this.composeOffLabel.setVisible(false);
        this.keypadImage.setIcon(this.keypadIcon);
        this.languageButton.setMargin(new Insets(0, 0, 0, 0));
        this.languageButton.setText(">");
        this.koLedLabel.setIcon(this.koLedOffIcon);
        this.jpLedLabel.setIcon(this.jpLedOffIcon);
        this.koLedLabel.setBounds(654, 0, 28, 27);
        this.jpLedLabel.setBounds(533, 0, 28, 27);
        this.koLedLabel.setVisible(false);
        this.jpLedLabel.setVisible(false);
        this.convertLabel1.setBounds(54, 54, 27, 27);
        this.convertLabel2.setBounds(405, 55, 60, 27);
        this.convertLabel1.setVisible(false);
        this.convertLabel2.setVisible(false);
        // Guarded add calls keep a rebuild from adding the same child twice.
        if (!this.initialized) {
            this.add(this.koLedLabel);
            this.add(this.jpLedLabel);
            this.add(this.capsLedLabel);
            this.add(this.scrollLedLabel);
            this.add(this.numLedLabel);
            this.add(this.composeOnLabel);
            this.add(this.composeOffLabel);
            this.add(this.sunJpConvert3OnLabel);
            this.add(this.sunJpConvert3Label);
            this.add(this.numpadLabel);
            this.add(this.shiftLabel);
            this.add(this.capsIndicator);
            this.add(this.scrollIndicator);
            this.add(this.sunLedLabel);
        }
        this.capsLedLabel.setIcon(this.capsLedOnIcon);
        this.scrollLedLabel.setIcon(this.scrollLedOnIcon);
        this.numLedLabel.setIcon(this.numLedOnIcon);
        this.numLedLabel.setBounds(518, 27, 27, 27);
        this.capsLedLabel.setBounds(545, 27, 27, 27);
        this.scrollLedLabel.setBounds(573, 27, 27, 27);
        this.germanDeleteLabel.setVisible(true);
        this.germanDeleteLabel.setBounds(575, 169, 19, 19);
        this.commandLargeLabel.setVisible(false);
        this.commandSmallLabel.setVisible(false);
        this.keyHighlightO.setVisible(false);
        this.keyHighlightP.setVisible(false);
        this.keyHighlightQ.setVisible(false);
        this.keyHighlightR.setVisible(false);
        this.keyHighlightS.setVisible(false);
        this.keyHighlightT.setVisible(false);
        this.fnHighlight.setVisible(false);
        this.fnLabel.setVisible(false);
        this.sideMultiLabel.setVisible(false);
        this.sideTopMultiLabel.setVisible(false);
        this.sunAltKeyLabel.setVisible(false);
        this.sunRightCompLabel.setVisible(false);
        this.sunLedLabel.setVisible(false);
        // All 166 master and 130 live cells are recreated before any is configured.
        for (int i = 0; i < this.keyButtons.length; ++i) {
            this.keyButtons[i] = new KeyCell();
        }
        for (int j = 0; j < this.keyButtonsLayout.length; ++j) {
            this.keyButtonsLayout[j] = new KeyCell();
        }
        // Master rows: y 27 is the function row, 54 the number row, 81, 108 and 135 the letter
        // rows and 162 the bottom row; keys are 27 px square unless widened. Codes are KeyEvent
        // VK_ values, for example 49 to 57 for '1' to '9' and 81 for 'q'.
        this.keyButtons[0].setAll(0, 54, 27, 27, 192, '`', 1, 0, this.popupLabelPrimary);
        this.keyButtons[1].setAll(27, 54, 27, 27, 49, '1', 1, 0, this.popupLabelPrimary);
        this.keyButtons[2].setAll(54, 54, 27, 27, 50, '2', 1, 0, this.popupLabelPrimary);
        this.keyButtons[3].setAll(81, 54, 27, 27, 51, '3', 1, 0, this.popupLabelPrimary);
        this.keyButtons[4].setAll(108, 54, 27, 27, 52, '4', 1, 0, this.popupLabelPrimary);
        this.keyButtons[5].setAll(135, 54, 27, 27, 53, '5', 1, 0, this.popupLabelPrimary);
        this.keyButtons[6].setAll(162, 54, 27, 27, 54, '6', 1, 0, this.popupLabelPrimary);
        this.keyButtons[7].setAll(189, 54, 27, 27, 55, '7', 1, 0, this.popupLabelPrimary);
        this.keyButtons[8].setAll(216, 54, 27, 27, 56, '8', 1, 0, this.popupLabelPrimary);
        this.keyButtons[9].setAll(243, 54, 27, 27, 57, '9', 1, 0, this.popupLabelPrimary);
        this.keyButtons[10].setAll(270, 54, 27, 27, 48, '0', 1, 0, this.popupLabelPrimary);
        this.keyButtons[11].setAll(297, 54, 27, 27, 45, '-', 1, 0, this.popupLabelPrimary);
        this.keyButtons[12].setAll(324, 54, 27, 27, 61, '=', 1, 0, this.popupLabelPrimary);
        // Cell 13 starts zero-sized; some languages give it a place and a code.
        this.keyButtons[13].setAll(0, 0, 0, 0, 0, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[14].setAll(351, 54, 60, 27, 8, '\b', 1, 0, this.popupLabelPrimary);
        this.keyButtons[15].setAll(41, 81, 27, 27, 81, 'q', 1, 0, this.popupLabelPrimary);
        this.keyButtons[16].setAll(68, 81, 27, 27, 87, 'w', 1, 0, this.popupLabelPrimary);
        this.keyButtons[17].setAll(95, 81, 27, 27, 69, 'e', 1, 0, this.popupLabelPrimary);
        this.keyButtons[18].setAll(122, 81, 27, 27, 82, 'r', 1, 0, this.popupLabelPrimary);
        this.keyButtons[19].setAll(149, 81, 27, 27, 84, 't', 1, 0, this.popupLabelPrimary);
        this.keyButtons[20].setAll(176, 81, 27, 27, 89, 'y', 1, 0, this.popupLabelPrimary);
        this.keyButtons[21].setAll(203, 81, 27, 27, 85, 'u', 1, 0, this.popupLabelPrimary);
        this.keyButtons[22].setAll(230, 81, 27, 27, 73, 'i', 1, 0, this.popupLabelPrimary);
        this.keyButtons[23].setAll(257, 81, 27, 27, 79, 'o', 1, 0, this.popupLabelPrimary);
        this.keyButtons[24].setAll(284, 81, 27, 27, 80, 'p', 1, 0, this.popupLabelPrimary);
        this.keyButtons[25].setAll(311, 81, 27, 27, 91, '[', 1, 0, this.popupLabelPrimary);
        this.keyButtons[26].setAll(338, 81, 27, 27, 93, ']', 1, 0, this.popupLabelPrimary);
        // Cells 27 and 40 both carry code 10 and sit at the right end of rows 81 and 108;
        // updateKey and the mouse code light one whenever the other is hit.
        this.keyButtons[27].setAll(365, 81, 46, 27, 10, '\n', 1, 0, this.popupLabelPrimary);
        this.keyButtons[28].setAll(48, 108, 27, 27, 65, 'a', 1, 0, this.popupLabelPrimary);
        this.keyButtons[29].setAll(75, 108, 27, 27, 83, 's', 1, 0, this.popupLabelPrimary);
        this.keyButtons[30].setAll(102, 108, 27, 27, 68, 'd', 1, 0, this.popupLabelPrimary);
        this.keyButtons[31].setAll(129, 108, 27, 27, 70, 'f', 1, 0, this.popupLabelPrimary);
        this.keyButtons[32].setAll(156, 108, 27, 27, 71, 'g', 1, 0, this.popupLabelPrimary);
        this.keyButtons[33].setAll(183, 108, 27, 27, 72, 'h', 1, 0, this.popupLabelPrimary);
        this.keyButtons[34].setAll(210, 108, 27, 27, 74, 'j', 1, 0, this.popupLabelPrimary);
        this.keyButtons[35].setAll(237, 108, 27, 27, 75, 'k', 1, 0, this.popupLabelPrimary);
        this.keyButtons[36].setAll(264, 108, 27, 27, 76, 'l', 1, 0, this.popupLabelPrimary);
        this.keyButtons[37].setAll(291, 108, 27, 27, 59, ';', 1, 0, this.popupLabelPrimary);
        this.keyButtons[38].setAll(318, 108, 27, 27, 222, '\'', 1, 0, this.popupLabelPrimary);
        this.keyButtons[39].setAll(345, 108, 27, 27, 92, '\\', 1, 0, this.popupLabelPrimary);
        this.keyButtons[40].setAll(372, 108, 39, 27, 10, '\n', 1, 0, this.popupLabelPrimary);
        this.keyButtons[41].setAll(0, 135, 34, 27, 16, '?', 2, 1, this.keyHighlightI);
        this.keyButtons[42].setAll(34, 135, 27, 27, 18184, '<', 1, 0, this.popupLabelPrimary);
        this.keyButtons[43].setAll(62, 135, 27, 27, 90, 'z', 1, 0, this.popupLabelPrimary);
        this.keyButtons[44].setAll(89, 135, 27, 27, 88, 'x', 1, 0, this.popupLabelPrimary);
        this.keyButtons[45].setAll(116, 135, 27, 27, 67, 'c', 1, 0, this.popupLabelPrimary);
        this.keyButtons[46].setAll(143, 135, 27, 27, 86, 'v', 1, 0, this.popupLabelPrimary);
        this.keyButtons[47].setAll(170, 135, 27, 27, 66, 'b', 1, 0, this.popupLabelPrimary);
        this.keyButtons[48].setAll(197, 135, 27, 27, 78, 'n', 1, 0, this.popupLabelPrimary);
        this.keyButtons[49].setAll(224, 135, 27, 27, 77, 'm', 1, 0, this.popupLabelPrimary);
        this.keyButtons[50].setAll(251, 135, 27, 27, 44, ',', 1, 0, this.popupLabelPrimary);
        this.keyButtons[51].setAll(278, 135, 27, 27, 46, '.', 1, 0, this.popupLabelPrimary);
        this.keyButtons[52].setAll(305, 135, 27, 27, 47, '/', 1, 0, this.popupLabelPrimary);
        this.keyButtons[53].setAll(0, 0, 0, 0, 0, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[54].setAll(332, 135, 79, 27, 16, '\u00ff', 3, 1, this.keyHighlightJ);
        // Space bar 165 px wide from x 109; the index 7, index 8 and Sun variants resize or
        // replace it.
        this.keyButtons[55].setAll(109, 162, 165, 27, 32, ' ', 1, 0, this.popupLabelPrimary);
        this.keyButtons[56].setAll(0, 0, 0, 0, 0, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[57].setAll(0, 0, 0, 0, 0, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[58].setAll(0, 0, 0, 0, 0, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[59].setAll(274, 162, 41, 27, 18, '\u00ff', 3, 1, this.keyHighlightM);
        this.keyButtons[60].setAll(315, 162, 27, 27, 18178, '?', 3, 1, this.keyHighlightH);
        this.keyButtons[61].setAll(342, 162, 27, 27, 525, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[62].setAll(369, 162, 42, 27, 17, '\u00ff', 3, 1, this.keyHighlightF);
        // Row 27: cell 63 has code 27, VK_ESCAPE, and cells 64–75 codes 112–123, VK_F1 to VK_F12,
        // in groups of four with 14 or 15 px gaps.
        this.keyButtons[63].setAll(0, 27, 27, 27, 27, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[64].setAll(41, 27, 27, 27, 112, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[65].setAll(68, 27, 27, 27, 113, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[66].setAll(95, 27, 27, 27, 114, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[67].setAll(122, 27, 27, 27, 115, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[68].setAll(164, 27, 27, 27, 116, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[69].setAll(191, 27, 27, 27, 117, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[70].setAll(218, 27, 27, 27, 118, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[71].setAll(246, 27, 27, 27, 119, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[72].setAll(287, 27, 27, 27, 120, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[73].setAll(314, 27, 27, 27, 121, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[74].setAll(341, 27, 27, 27, 122, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[75].setAll(368, 27, 27, 27, 123, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[76].setAll(425, 27, 27, 27, 154, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[77].setAll(452, 27, 27, 27, 145, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[78].setAll(479, 27, 27, 27, 19, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[79].setAll(425, 54, 27, 27, 155, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[80].setAll(452, 54, 27, 27, 36, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[81].setAll(479, 54, 27, 27, 33, '?', 1, 0, this.popupLabelPrimary);
        // Tab (code 9) is 41 px wide at the start of row 81, and caps lock 48 px at the start of
        // row 108, matching the letter rows' first x of 41 and 48.
        this.keyButtons[82].setAll(0, 81, 41, 27, 9, '\t', 1, 0, this.popupLabelPrimary);
        this.keyButtons[83].setAll(425, 81, 27, 27, 127, '\u007f', 1, 0, this.popupLabelPrimary);
        this.keyButtons[84].setAll(452, 81, 27, 27, 35, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[85].setAll(479, 81, 27, 27, 34, '?', 1, 0, this.popupLabelPrimary);
        // Cell 86, code 20 (VK_CAPS_LOCK), is the master cell lit by keyHighlightD; middleHitArea
        // sends its code.
        this.keyButtons[86].setAll(0, 108, 48, 27, 20, '?', 1, 0, this.keyHighlightD);
        this.keyButtons[87].setAll(452, 135, 27, 27, 38, '?', 1, 0, this.popupLabelPrimary);
        // Cells 88–90 are the left bottom modifiers, each lit by its own highlight label; code 17
        // is VK_CONTROL and 18 VK_ALT.
        this.keyButtons[88].setAll(0, 162, 41, 27, 17, '?', 2, 1, this.keyHighlightE);
        this.keyButtons[89].setAll(41, 162, 27, 27, 18177, '?', 2, 1, this.keyHighlightH);
        this.keyButtons[90].setAll(68, 162, 41, 27, 18, '?', 2, 1, this.keyHighlightL);
        this.keyButtons[91].setAll(425, 162, 27, 27, 37, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[92].setAll(452, 162, 27, 27, 40, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[93].setAll(479, 162, 27, 27, 39, '?', 1, 0, this.popupLabelPrimary);
        // Cells 94–110 form the numpad from x 519; cells 109 and 110 are 54 px tall.
        this.keyButtons[94].setAll(519, 162, 54, 27, 96, '?', 4, 0, this.popupLabelPrimary);
        this.keyButtons[95].setAll(573, 162, 27, 27, 110, '\u007f', 4, 0, this.popupLabelPrimary);
        this.keyButtons[96].setAll(519, 135, 27, 27, 97, '?', 4, 0, this.popupLabelPrimary);
        this.keyButtons[97].setAll(546, 135, 27, 27, 98, '?', 4, 0, this.popupLabelPrimary);
        this.keyButtons[98].setAll(573, 135, 27, 27, 99, '?', 4, 0, this.popupLabelPrimary);
        this.keyButtons[99].setAll(519, 108, 27, 27, 100, '?', 4, 0, this.popupLabelPrimary);
        this.keyButtons[100].setAll(546, 108, 27, 27, 101, '?', 4, 0, this.popupLabelPrimary);
        this.keyButtons[101].setAll(573, 108, 27, 27, 102, '?', 4, 0, this.popupLabelPrimary);
        this.keyButtons[102].setAll(519, 81, 27, 27, 103, '?', 4, 0, this.popupLabelPrimary);
        this.keyButtons[103].setAll(546, 81, 27, 27, 104, '?', 4, 0, this.popupLabelPrimary);
        this.keyButtons[104].setAll(573, 81, 27, 27, 105, '?', 4, 0, this.popupLabelPrimary);
        this.keyButtons[105].setAll(519, 54, 27, 27, 144, '?', 4, 0, this.popupLabelPrimary);
        this.keyButtons[106].setAll(546, 54, 27, 27, 111, '/', 4, 0, this.popupLabelPrimary);
        this.keyButtons[107].setAll(573, 54, 27, 27, 106, '*', 4, 0, this.popupLabelPrimary);
        this.keyButtons[108].setAll(600, 54, 27, 27, 109, '-', 4, 0, this.popupLabelPrimary);
        this.keyButtons[109].setAll(600, 81, 27, 54, 107, '+', 4, 0, this.popupLabelPrimary);
        this.keyButtons[110].setAll(600, 135, 27, 54, 10, '\n', 4, 0, this.popupLabelPrimary);
        // Cells 111–113 sit in the strip at y 0 above the function row and are built with
        // Integer.MIN_VALUE where other cells have 0 or 1.
        this.keyButtons[111].setAll(0, 0, 48, 27, 17920, '?', 1, Integer.MIN_VALUE, this.popupLabelPrimary);
        this.keyButtons[112].setAll(62, 0, 48, 27, 17921, '?', 1, Integer.MIN_VALUE, this.popupLabelPrimary);
        this.keyButtons[113].setAll(124, 0, 48, 27, 17922, '?', 1, Integer.MIN_VALUE, this.popupLabelPrimary);
        // From 114 on the entries are alternates: they stay out of the live table until a style or
        // language copies them in.
        this.keyButtons[114].setAll(122, 162, 41, 27, 18177, '?', 2, 1, this.keyHighlightG);
        this.keyButtons[115].setAll(328, 162, 41, 27, 18178, '?', 3, 1, this.keyHighlightH);
        this.keyButtons[116].setAll(573, 27, 27, 27, 18435, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[117].setAll(600, 27, 27, 27, 18436, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[118].setAll(627, 27, 27, 27, 18437, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[119].setAll(654, 27, 27, 27, 18438, '?', 1, 0, this.popupLabelPrimary);
        // Alternates 120–130 form the Sun left column at x 0 and 27, the room that the 54 px shift
        // frees.
        this.keyButtons[120].setAll(0, 27, 54, 27, 156, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[121].setAll(0, 54, 27, 27, 65480, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[122].setAll(0, 81, 27, 27, 65482, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[123].setAll(0, 108, 27, 27, 18434, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[124].setAll(0, 135, 27, 27, 18433, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[125].setAll(0, 162, 27, 27, 65488, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[126].setAll(27, 54, 27, 27, 65481, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[127].setAll(27, 81, 27, 27, 65483, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[128].setAll(27, 108, 27, 27, 65485, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[129].setAll(27, 135, 27, 27, 65487, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[130].setAll(27, 162, 27, 27, 65489, '?', 1, 0, this.popupLabelPrimary);
        // Alternates 131–142 are the Mac function row, codes 112–123 packed from x 27.
        this.keyButtons[131].setAll(27, 27, 27, 27, 112, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[132].setAll(54, 27, 27, 27, 113, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[133].setAll(81, 27, 27, 27, 114, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[134].setAll(108, 27, 27, 27, 115, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[135].setAll(135, 27, 27, 27, 116, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[136].setAll(162, 27, 27, 27, 117, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[137].setAll(189, 27, 27, 27, 118, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[138].setAll(216, 27, 27, 27, 119, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[139].setAll(243, 27, 27, 27, 120, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[140].setAll(270, 27, 27, 27, 121, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[141].setAll(297, 27, 27, 27, 122, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[142].setAll(324, 27, 27, 27, 123, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[143].setAll(351, 27, 27, 27, 65, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[144].setAll(425, 27, 27, 27, 65, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[145].setAll(452, 27, 27, 27, 66, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[146].setAll(479, 27, 27, 27, 67, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[147].setAll(519, 27, 27, 27, 68, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[148].setAll(546, 27, 27, 27, 69, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[149].setAll(573, 27, 27, 27, 70, '?', 1, 0, this.popupLabelPrimary);
        this.keyButtons[150].setAll(600, 27, 27, 27, 71, '?', 1, 0, this.popupLabelPrimary);
        // Alternates 151–156 are the Mac bottom modifiers: three on the left that
        // layoutShiftedKeys copies into 88–90, and three on the right copied into 59, 60 and 62.
        this.keyButtons[151].setAll(0, 162, 41, 27, 17, '?', 2, 1, this.keyHighlightE);
        this.keyButtons[152].setAll(41, 162, 27, 27, 18, '?', 2, 1, this.keyHighlightL);
        this.keyButtons[153].setAll(68, 162, 41, 27, 18177, '?', 2, 1, this.keyHighlightG);
        this.keyButtons[154].setAll(275, 162, 41, 27, 18178, '?', 3, 1, this.keyHighlightH);
        this.keyButtons[155].setAll(316, 162, 54, 27, 18187, '?', 3, 1, this.keyHighlightM);
        this.keyButtons[156].setAll(370, 162, 41, 27, 18188, '?', 3, 1, this.keyHighlightF);
        // Alternates 157 and 160–165 are Sun bottom-row pieces used by layoutModifierKeys,
        // layoutCtrlKeys and applyCurrentModeKeys; handleMousePress places keyHighlightH on the
        // bounds of 157 and 164.
        this.keyButtons[157].setAll(369, 162, 54, 27, 525, '?', 3, 0, this.keyHighlightH);
        this.keyButtons[158].setAll(425, 54, 27, 27, 89, '?', 1, 1, this.keyHighlightM);
        this.keyButtons[159].setAll(519, 54, 27, 27, 90, '?', 4, 0, this.popupLabelPrimary);
        this.keyButtons[160].setAll(423, 162, 41, 27, 18187, '?', 1, 1, this.keyHighlightF);
        this.keyButtons[161].setAll(417, 162, 48, 27, 65406, '?', 1, 0, this.keyHighlightF);
        this.keyButtons[162].setAll(95, 162, 27, 27, 18, '?', 2, 1, this.keyHighlightL);
        this.keyButtons[163].setAll(338, 162, 27, 27, 18178, '?', 3, 1, this.keyHighlightH);
        this.keyButtons[164].setAll(364, 162, 54, 27, 525, '?', 3, 0, this.keyHighlightH);
        this.keyButtons[165].setAll(163, 162, 165, 27, 32, ' ', 1, 0, this.popupLabelPrimary);
        if (!this.initialized) {
            this.add(this.keyHighlightL);
            this.add(this.keyHighlightM);
            this.add(this.keyHighlightK);
            this.add(this.keyHighlightI);
            this.add(this.keyHighlightJ);
            this.add(this.keyHighlightE);
            this.add(this.keyHighlightF);
            this.add(this.keyHighlightG);
            this.add(this.keyHighlightH);
            this.add(this.keyHighlightD);
        }
        // Highlights start on the master positions; setLayoutStyle moves them onto the live cells
        // afterwards.
        this.keyHighlightE.setBounds(this.keyButtons[88].bounds);
        this.keyHighlightD.setBounds(this.keyButtons[86].bounds);
        this.keyHighlightI.setBounds(this.keyButtons[41].bounds);
        this.keyHighlightG.setBounds(this.keyButtons[89].bounds);
        this.keyHighlightL.setBounds(this.keyButtons[90].bounds);
        this.keyHighlightF.setBounds(this.keyButtons[62].bounds);
        this.keyHighlightM.setBounds(this.keyButtons[59].bounds);
        this.keyHighlightJ.setBounds(this.keyButtons[54].bounds);
        this.keyHighlightH.setBounds(this.keyButtons[61].bounds);
        this.keyHighlightE.setVisible(false);
        this.keyHighlightI.setVisible(false);
        this.keyHighlightL.setVisible(false);
        this.keyHighlightG.setVisible(false);
        this.keyHighlightF.setVisible(false);
        this.keyHighlightJ.setVisible(false);
        this.keyHighlightM.setVisible(false);
        this.keyHighlightH.setVisible(false);
        this.sunAltLabelA.setVisible(false);
        this.sunAltLabelB.setVisible(false);
        this.sunAltLabelA.setBounds(122, 163, 41, 27);
        this.sunAltLabelB.setBounds(328, 163, 39, 27);
        // numpadLabel and shiftLabel cover the keys with codes 145 and 144; the
        // set*IndicatorVisible methods show them.
        this.numpadLabel.setBounds(this.keyButtons[77].bounds);
        this.shiftLabel.setBounds(this.keyButtons[105].bounds);
        this.keyHighlightD.setBounds(this.keyButtons[86].bounds);
        if (!this.initialized) {
            this.add(this.popupLabelPrimary);
            this.add(this.popupLabelSecondary);
        }
        this.popupLabelPrimary.setVisible(false);
        this.popupLabelSecondary.setVisible(false);
        this.subLayoutCombo.setModel(new DefaultComboBoxModel(this.layoutNames));
        this.layoutCombo.setModel(new DefaultComboBoxModel(this.languageNames));
        this.chineseSunLabel.setVisible(false);
        this.koreanSunLabel.setVisible(false);
        this.japaneseSunLabel.setVisible(false);
        this.chineseSunLabel.setBounds(422, 163, 43, 27);
        this.koreanSunLabel.setBounds(163, 163, 303, 27);
        this.japaneseSunLabel.setBounds(163, 163, 303, 27);
        if (!this.initialized) {
            this.add(this.hoverHighlight);
            this.add(this.popupHighlight);
            this.add(this.fnLabel);
            this.add(this.chineseSunLabel);
            this.add(this.koreanSunLabel);
            this.add(this.japaneseSunLabel);
            this.add(this.convertLabel1);
            this.add(this.commandLargeLabel);
            this.add(this.commandSmallLabel);
            this.add(this.keyHighlightO);
            this.add(this.keyHighlightP);
            this.add(this.keyHighlightQ);
            this.add(this.keyHighlightR);
            this.add(this.keyHighlightS);
            this.add(this.keyHighlightT);
            this.add(this.sunAltLabelA);
            this.add(this.sunAltLabelB);
            this.add(this.sunAltKeyLabel);
            this.add(this.sunRightCompLabel);
            this.add(this.sideMultiLabel);
            this.add(this.sideTopMultiLabel);
            this.add(this.fnHighlight);
            this.add(this.altGrKeyLabel);
            this.add(this.macAltGrLabel);
            this.add(this.sunJpAltGrLabel);
            this.add(this.macJpCtrlLabel);
        }
        this.altGrKeyLabel.setVisible(false);
        this.macAltGrLabel.setVisible(false);
        this.sunJpAltGrLabel.setVisible(false);
        this.macJpCtrlLabel.setVisible(false);
        this.keypadImage.setIcon(this.keypadIcon);
        if (!this.initialized) {
            this.add(this.germanDeleteLabel);
            this.add(this.keypadImage);
        }
        // The keypad image starts at x 412 and overlaps the right end of the 420 px background.
        this.keypadImage.setBounds(412, 0, 216, 190);
        this.languageButton.setText(">");
        if (!this.initialized) {
            this.add(this.languageButton);
        }
        this.languageButton.setBounds(400, 0, 14, 27);
        this.layoutCombo.setBounds(290, 0, 110, 18);
        this.subLayoutCombo.setBounds(240, 0, 50, 18);
        if (!this.initialized) {
            this.add(this.layoutCombo);
            this.add(this.subLayoutCombo);
            this.add(this.convertLabel2);
            // keyboardBackground is added last, so within the pane's default layer it has the
            // highest index and Swing paints it beneath every other child.
            this.add(this.keyboardBackground);
        }
        this.keyboardBackground.setBounds(0, 0, 420, 190);
        this.hoverHighlight.setVisible(false);
        this.popupHighlight.setVisible(false);
        this.initialized = true;
        this.setFocusable(false);
        // Style 0 is always applied first, so the live table is filled from the master before any
        // other style edits it.
        this.setLayoutStyle(0);
        if (!b) {
            final int selectedIndex = this.subLayoutCombo.getSelectedIndex();
            System.out.println("curos:" + selectedIndex);
            this.setLayoutStyle(selectedIndex);
        }
        this.addMouseListener(new CanvasMouseAdapter(this));
        this.addMouseMotionListener(new CanvasMouseMotionAdapter(this));
        final SelectionRefreshListener selectionRefreshListener = new SelectionRefreshListener(this);
        final ActionListener[] actionListeners = this.subLayoutCombo.getActionListeners();
        // Added only when the combo has no action listeners yet, so repeated builds don't stack
        // this one.
        if (actionListeners == null || actionListeners.length == 0) {
            this.subLayoutCombo.addActionListener(selectionRefreshListener);
        }
        final ComboSelectionListener actionListener = new ComboSelectionListener(this);
        this.layoutCombo.addActionListener(actionListener);
    }
    
    /**
     * Empties the forward focus-traversal keys (id 0) so Tab is not used for focus moves, then
     * maps Tab (key code 9, no modifiers) in the focused input map to NoOpAction under "newtab".
     */
    void installTabKeyBinding() {
        final KeyStroke keyStroke = KeyStroke.getKeyStroke(9, 0);
        final NoOpAction action = new NoOpAction(this);
        this.setFocusTraversalKeys(0, new HashSet());
        this.getInputMap().put(keyStroke, "newtab");
        this.getActionMap().put("newtab", action);
    }
    
    /**
     * Mirrors a physical key on the picture: the first live cell whose code and index equal the
     * event's key code and key location (1 standard, 2 left, 3 right, 4 numpad) has its label
     * moved onto it and shown or hidden by b. Most cells share popupLabelPrimary, so only one
     * ordinary key is lit at a time.
     */
    public void updateKey(final KeyEvent keyEvent, final boolean b) {
        final int keyCode = keyEvent.getKeyCode();
        for (int i = 0; i < this.keyButtonsLayout.length; ++i) {
            if (this.keyButtonsLayout[i].code == keyCode && this.keyButtonsLayout[i].index == keyEvent.getKeyLocation()) {
                // The two code-10 cells light each other through popupLabelSecondary.
                if (i == 27) {
                    this.popupLabelSecondary.setBounds(this.keyButtonsLayout[40].bounds);
                    this.popupLabelSecondary.setVisible(b);
                }
                else if (i == 40) {
                    this.popupLabelSecondary.setBounds(this.keyButtonsLayout[27].bounds);
                    this.popupLabelSecondary.setVisible(b);
                }
                final JLabel label = this.keyButtonsLayout[i].getLabel();
                label.setBounds(this.keyButtonsLayout[i].bounds);
                // Code 20 is VK_CAPS_LOCK: its highlight stays on while capsLedLabel is visible,
                // even on release.
                if (keyCode == 20) {
                    label.setVisible(b);
                    if (this.capsLedLabel.isVisible()) {
                        label.setVisible(true);
                    }
                    break;
                }
                label.setVisible(b);
                break;
            }
        }
    }
    
    /**
     * Runs on mouse exit; the hover labels are only hidden, so they keep their last bounds.
     */
    void hideHoverHighlight(final MouseEvent mouseEvent) {
        this.hoverHighlight.setVisible(false);
        this.popupHighlight.setVisible(false);
    }
    
    /**
     * Only the first live cell containing the point is highlighted, in table order; moving onto a
     * gap leaves the previous highlight where it was. Hovering either code-10 cell also shows
     * popupHighlight on the other.
     */
    void showHoverHighlight(final MouseEvent mouseEvent) {
        final Point point = mouseEvent.getPoint();
        this.popupHighlight.setVisible(false);
        if (this.keyButtonsLayout[27].bounds.contains(point)) {
            this.popupHighlight.setVisible(true);
            this.popupHighlight.setBounds(this.keyButtonsLayout[40].bounds);
        }
        else if (this.keyButtonsLayout[40].bounds.contains(point)) {
            this.popupHighlight.setVisible(true);
            this.popupHighlight.setBounds(this.keyButtonsLayout[27].bounds);
        }
        for (int i = 0; i < this.keyButtonsLayout.length; ++i) {
            if (this.keyButtonsLayout[i].bounds.contains(point)) {
                this.hoverHighlight.setBounds(this.keyButtonsLayout[i].bounds);
                this.hoverHighlight.setVisible(true);
                return;
            }
        }
    }
    
    /**
     * Turns a press (b true) or release (b false) into an event. Special areas come first: the Sun
     * top and side areas and the three LED areas outside Mac style. Then the first live cell
     * containing the point is used, the key location is derived from the point, sticky cells
     * toggle, and the result goes to fireTypedKey or dispatchKey.
     */
    void handleMousePress(final MouseEvent mouseEvent, boolean b) {
        char ch = ' ';
        final Point point = mouseEvent.getPoint();
        int code = 0;
        int location = 0;
        int span = 0;
        // A press forgets the previous key until the search below finds a cell.
        if (b) {
            this.lastPressedIndex = -1;
        }
        // In Mac style cell 105 is set to alternate 159 before every hit test.
        if (this.compactMode) {
            this.keyButtonsLayout[105].copyFrom(this.keyButtons[159]);
        }
        // This area has no return, so the click also reaches the checks and cell search below.
        if (SoftKeyboard.topHitArea.contains(point) && this.layoutActive && this.simplifiedMode) {
            this.dispatchKey(1, 65406, '?', 1, b);
        }
        // Sun style only: index 8 sends code 263 and other languages 525, and keyHighlightH moves
        // onto the bounds of alternate 164 (x 364) for index 7 or of alternate 157 (x 369)
        // otherwise.
        if (SoftKeyboard.sideHitArea.contains(point) && this.layoutActive) {
            if (this.koreanMode) {
                this.dispatchKey(1, 263, '?', 1, b);
            }
            else {
                this.dispatchKey(1, 525, '?', 1, b);
            }
            if (this.simplifiedMode) {
                this.keyHighlightH.setBounds(364, 162, 54, 27);
            }
            else {
                this.keyHighlightH.setBounds(369, 162, 54, 27);
            }
            return;
        }
        // The LED areas send the lock keys and are skipped in Mac style: middle sends cell 86's
        // code 20, right 145, and left 144 on location 4 while lighting popupLabelPrimary on
        // master cell 105's bounds.
        if (SoftKeyboard.middleHitArea.contains(point) && !this.compactMode) {
            this.dispatchKey(1, this.keyButtons[86].code, '?', 1, b);
            return;
        }
        if (SoftKeyboard.rightHitArea.contains(point) && !this.compactMode) {
            this.dispatchKey(1, 145, '?', 1, b);
            return;
        }
        if (SoftKeyboard.leftHitArea.contains(point) && !this.compactMode) {
            this.dispatchKey(1, 144, '?', 4, b);
            this.popupLabelPrimary.setBounds(this.keyButtons[105].bounds);
            this.popupLabelPrimary.setVisible(b);
            return;
        }
        // Linear search in table order; the first containing cell wins.
        int index = 0;
        while (index < this.keyButtonsLayout.length) {
            if (!this.keyButtonsLayout[index].bounds.contains(point)) {
                ++index;
                continue;
            }
            // a release is reported for the key that received the press
            if (b) {
                this.lastPressedIndex = index;
            }
            else if (index != this.lastPressedIndex) {
                if (this.lastPressedIndex < 0) {
                    return;
                }
                // Example: press on cell 15 ('q'), drag onto cell 16 ('w') and release: the search
                // finds 16, which differs from 15, so the release is sent for cell 15.
                index = this.lastPressedIndex;
            }
            code = this.keyButtonsLayout[index].code;
            ch = this.keyButtonsLayout[index].ch;
            span = this.keyButtonsLayout[index].span;
            // Partner highlight for the code-10 cells, as in updateKey.
            if (index == 27) {
                this.popupLabelSecondary.setBounds(this.keyButtonsLayout[40].bounds);
                this.popupLabelSecondary.setVisible(b);
            }
            else if (index == 40) {
                this.popupLabelSecondary.setBounds(this.keyButtonsLayout[27].bounds);
                this.popupLabelSecondary.setVisible(b);
            }
            this.popupLabelPrimary.setBounds(this.keyButtonsLayout[index].bounds);
            this.popupLabelPrimary.setVisible(b);
            int keypadStart;
            // The numpad begins at x 519 in PC style and at 519 + 54 = 573 in Sun style.
            if (this.layoutActive) {
                keypadStart = 573;
            }
            else {
                keypadStart = 519;
            }
            // Example: in Sun style a click at x 600 gives location 4; in PC style a click inside
            // cell 41 gives 2, inside cell 54, 59 or 62 gives 3, and anywhere else 1.
            if (point.x > keypadStart) {
                location = 4;
            }
            else if (!this.keyButtonsLayout[88].bounds.contains(point) && !this.keyButtonsLayout[90].bounds.contains(point) && !this.keyButtonsLayout[41].bounds.contains(point)) {
                if (!this.keyButtonsLayout[54].bounds.contains(point) && !this.keyButtonsLayout[59].bounds.contains(point) && !this.keyButtonsLayout[62].bounds.contains(point)) {
                    location = 1;
                }
                else {
                    location = 3;
                }
            }
            else {
                location = 2;
            }
            // sticky modifier keys toggle on press and ignore the release
            if (span == 1) {
                if (!b) {
                    return;
                }
                // A visible label means the key is on: the press turns it off, b becomes false,
                // and that false is dispatched below as a release.
                if (this.keyButtonsLayout[index].getLabel().isVisible()) {
                    b = false;
                    this.pressedKeys.remove(this.keyButtonsLayout[index]);
                    this.setModifierState(index, b);
                }
                // The label shows the sticky state; setModifierState may update the JP LED and is
                // called again each time the vector changes.
                this.keyButtonsLayout[index].getLabel().setVisible(b);
                this.setModifierState(index, b);
                if (!this.pressedKeys.contains(this.keyButtonsLayout[index])) {
                    this.pressedKeys.add(this.keyButtonsLayout[index]);
                    this.setModifierState(index, b);
                }
            }
            break;
        }
        // Cells whose span is Integer.MIN_VALUE produce only a keyTyped event; all others go
        // through dispatchKey with repeat flag 1.
        if (span == Integer.MIN_VALUE) {
            this.fireTypedKey(code, b);
        }
        else {
            this.dispatchKey(1, code, ch, location, b);
        }
    }
    
    /**
     * Sends a keyTyped event with id 0 and char '?' on release only, and only when a listener is
     * set; presses produce nothing.
     */
    private void fireTypedKey(final int n, final boolean b) {
        if (!b && this.keyListener != null) {
            final KeyEvent keyEvent = new KeyEvent(this, 0, 0L, 0, n, '?', 0);
            this.keyListener.keyTyped(keyEvent);
        }
    }
    
    /**
     * b goes to setNumIndicatorVisible in every style; outside Mac style b3 and b2 go to
     * setCapsIndicatorVisible and setScrollIndicatorVisible, and only in Sun style do b4 and b5
     * reach the caps and scroll lock states.
     */
    public void setAllIndicators(final boolean b, final boolean b2, final boolean b3, final boolean b4, final boolean b5) {
        this.setNumIndicatorVisible(b);
        if (!this.compactMode) {
            this.setCapsIndicatorVisible(b3);
            this.setScrollIndicatorVisible(b2);
            if (this.layoutActive) {
                this.setCapsLockState(b4);
                this.setScrollLockState(b5);
            }
        }
    }
    
    /**
     * Static forwarders taking the keyboard as an argument; each calls the matching instance
     * method with its arguments unchanged.
     */
    static void forwardMouseButton(final SoftKeyboard keyboard, final MouseEvent mouseEvent, final boolean pressed) {
        keyboard.handleMousePress(mouseEvent, pressed);
    }
    
    static void forwardMouseExit(final SoftKeyboard keyboard, final MouseEvent mouseEvent) {
        keyboard.hideHoverHighlight(mouseEvent);
    }
    
    static void forwardMouseMove(final SoftKeyboard keyboard, final MouseEvent mouseEvent) {
        keyboard.showHoverHighlight(mouseEvent);
    }
    
    static {
        // Starting rectangles; the setLayoutStyle call inside buildKeyboardLayout moves the left,
        // middle and right areas to their style position. topHitArea is never moved and matches
        // jpLedLabel's bounds, x 533, y 0, 28 by 27.
        leftHitArea = new Rectangle(516, 27, 27, 27);
        middleHitArea = new Rectangle(543, 27, 27, 27);
        rightHitArea = new Rectangle(570, 27, 27, 27);
        sideHitArea = new Rectangle(651, 1, 27, 25);
        topHitArea = new Rectangle(533, 0, 28, 27);
    }
}
