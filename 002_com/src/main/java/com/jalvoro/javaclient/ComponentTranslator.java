/*
 * Walks Swing and AWT container trees and records each translatable text as a TranslationEntry:
 * window titles, labels, buttons, combo boxes, table headers, tab titles and titled borders. It
 * later swaps those texts for Translator output. registerWithOptions stores a snapshot of entries
 * for each container. applyTo translates a stored snapshot, or collects a fresh one if the
 * container is not registered. refreshAll translates every stored snapshot again and then notifies
 * the two optional dialogs. Each entry keeps the text found at collection time, so a translation
 * too wide for its component falls back to that text.
 */
package com.jalvoro.javaclient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ComponentTranslator {
    /**
     * Maps each registered container to a Vector of its TranslationEntry objects; LinkedHashMap
     * keeps registration order, which is the order refreshAll translates in.
     */
    Map entries = new LinkedHashMap();
    /**
     * Optional hooks called at the end of refreshAll; while null they are skipped.
     */
    MacroDialog refresher = null;
    ConnectDialog layouter = null;

    /**
     * Recursively appends entries for the container and its descendants to collectedEntries, in
     * depth-first component order.
     */
    private void collectEntries(Container container, Vector collectedEntries) {
        try {
            Component[] components;
            AbstractButton  button;
            JLabel          label;
            String          containerTitle = null;
            int i;

            // Frames and dialogs contribute their own title as an entry, with the window itself as
            // the component.
            if (container instanceof Frame) {
                containerTitle = ((Frame)container).getTitle();
            }
            if (container instanceof Dialog) {
                containerTitle = ((Dialog)container).getTitle();
            }
            if (containerTitle != null) {
                TranslationEntry entry = new TranslationEntry(this);

                entry.component = container;
                entry.text = containerTitle;

                collectedEntries.add(entry);
            }
            components = container.getComponents();
            // A JMenu's items are held in its popup rather than as direct children, so
            // getMenuComponents replaces the child list.
            if (container instanceof JMenu) {
                components = ((JMenu)container).getMenuComponents();
            }
            
            // The else-if order matters: labels, buttons and combo boxes are containers too, but
            // an earlier branch claims them, so their children are never visited; tables are not
            // descended into either.
            for (i = 0; i < components.length; i++) {
                if (components[i] instanceof JLabel) {
                    TranslationEntry entry = new TranslationEntry(this);

                    entry.component = components[i];
                    label = (JLabel)components[i];
                    
                    entry.text = label.getText();
                    entry.tooltip = label.getToolTipText();

                    collectedEntries.add(entry);
                } else
                if (components[i] instanceof AbstractButton) {
                    TranslationEntry entry = new TranslationEntry(this);

                    entry.component = components[i];
                    button = (AbstractButton)components[i];
                    
                    entry.text = button.getText();
                    if (button.getName() != null) {
                        entry.tooltip = button.getName();
                    }
                    // The tooltip entry ends up holding the tooltip text, which may be null.
                    entry.tooltip = button.getToolTipText();
                    collectedEntries.add(entry);
                } else
                if (components[i] instanceof JComboBox) {
                    TranslationEntry entry = new TranslationEntry(this);
                    entry.component = components[i];
                    // A combo entry gets a fixed placeholder text; translateEntries handles combos
                    // through their items and never reads this text.
                    entry.text = "combo";

                    collectedEntries.add(entry);
                } else
                if (components[i] instanceof JTable) {
                    TableColumnModel columnModel = ((JTable)components[i]).getColumnModel();
                    int columnCount = columnModel.getColumnCount();

                    // One entry per column, whose component is the TableColumn; a non-String
                    // header leaves text null, so hasText later skips that column.
                    for (int x = 0; x < columnCount; x++) {
                        TableColumn column = columnModel.getColumn(x);
                        TranslationEntry entry = new TranslationEntry(this);

                        entry.component = column;

                        Object value = column.getHeaderValue();

                        if (value instanceof String) {
                            entry.text = (String)value;
                        }
                        collectedEntries.add(entry);
                    }
                } else
                if (components[i] instanceof JTabbedPane) {
                    JTabbedPane pane = (JTabbedPane)components[i];
                    int tabCount = pane.getTabCount();

                    // Every tab gets its own entry on the same pane, told apart by tabIndex; the
                    // pane is then descended into so the tab contents are collected too.
                    for (int x = 0; x < tabCount; x++) {
                        TranslationEntry entry = new TranslationEntry(this);

                        entry.component = pane;
                        entry.text = pane.getTitleAt(x);
                        entry.tabIndex = x;

                        collectedEntries.add(entry);
                    }
                    collectEntries((Container)components[i], collectedEntries);
                } else
                if ((components[i] instanceof JPanel) || (components[i] instanceof JScrollPane)) {
                    Border border = null;

                    if (components[i] instanceof JPanel) {
                        border = ((JPanel)components[i]).getBorder();
                    } else
                    if (components[i] instanceof JScrollPane) {
                        border = ((JScrollPane)components[i]).getBorder();
                    }
                    // Only titled borders give an entry; its component is the border, and
                    // titledComponent keeps the panel so its width can be checked later. The panel
                    // is descended into either way.
                    if (border instanceof TitledBorder) {
                        TranslationEntry entry = new TranslationEntry(this);

                        entry.component = border;
                        entry.titledComponent = components[i];
                        entry.text = ((TitledBorder)border).getTitle();

                        collectedEntries.add(entry);
                    }
                    collectEntries((Container)components[i], collectedEntries);
                } else
                if (components[i] instanceof Container) {
                    collectEntries((Container)components[i], collectedEntries);
                }
            }
        } catch (Exception ex) { System.out.println(ex); }
    }

    /**
     * Registers with width 0, which means buttons are measured against their own width, and with
     * forceDefault false.
     */
    public void register(Container container) {
        registerWithWidth(container, 0);
    }

    public void registerWithWidth(Container container, int width) {
        registerWithOptions(container, width, false);
    }

    /**
     * Registering the same container again replaces its earlier entry list, because Map.put
     * overwrites the key.
     */
    public void registerWithOptions(Container container, int width, boolean forceDefault) {
        Vector vector = new Vector();
        collectEntries(container, vector);

        for (int x = 0; x < vector.size(); x++) {
            TranslationEntry entry = (TranslationEntry)vector.get(x);

            entry.width = width;
            entry.forceDefault = forceDefault;
        }
        entries.put(container, vector);
    }

    /**
     * Removing an unknown container has no effect; after removal, applyTo collects entries fresh
     * on each call.
     */
    public void unregister(Container container) {
        entries.remove(container);
    }

    public void applyDefault(Container container) {
        applyTo(container, 0, false);
    }

    public void applyWithFlag(Container container, boolean forceDefault) {
        applyTo(container, 0, forceDefault);
    }

    public void applyWithWidth(Container container, int width) {
        applyTo(container, width, false);
    }

    /**
     * For a registered container, the width and forceDefault given here are written into the
     * stored entries and stay there for later refreshAll calls. An unregistered container's
     * entries are collected, translated and then discarded.
     */
    public void applyTo(Container container, int width, boolean forceDefault) {
        Vector vector = (Vector)entries.get(container);

        if (vector == null) {
            vector = new Vector();

            collectEntries(container, vector);
        }
        for (int x = 0; x < vector.size(); x++) {
            TranslationEntry entry = (TranslationEntry)vector.get(x);

            entry.width = width;
            entry.forceDefault = forceDefault;
        }
        translateEntries(vector);
    }

    /**
     * Null, empty, a single space and a single period all count as no text, so they are never sent
     * for translation.
     */
    private boolean hasText(String text) {
        return ((text != null) && !text.equals("") && !text.equals(" ") && !text.equals("."));
    }

    /**
     * Measures with the UIManager font under fontID rather than the component's own font, and
     * returns 0 for null text.
     */
    public static int measureText(Component J, String fontID, String text) {
        if (text == null) {
            return 0;
        }
        FontMetrics metrics = J.getFontMetrics(UIManager.getFont(fontID));

        if (metrics == null) {
            return 0;
        }
        return metrics.stringWidth(text);
    }

    /**
     * Applies translations to each entry in turn, choosing the setter by the type of the entry's
     * component.
     */
    void translateEntries(Vector vector) {
        try {
            int size = vector.size();

            for (int x = 0; x < size; x++) {
                TranslationEntry entry = (TranslationEntry)vector.get(x);

                if (entry.component instanceof JComboBox) {
                    JComboBox comboBox = (JComboBox) entry.component;

                    int itemCount = comboBox.getItemCount();
                    // Item listeners are detached while items are swapped and the selection is
                    // restored, so these changes raise no item events; the same listeners are
                    // attached again afterwards.
                    ItemListener[] listeners = comboBox.getItemListeners();
                    int currentItem = comboBox.getSelectedIndex();

                    for (int y = 0; y < listeners.length; y++) {
                        comboBox.removeItemListener(listeners[y]);
                    }

                    // Removing and then inserting at the same index keeps the item count and
                    // order, so index y stays valid; non-String items are left in place.
                    for (int y = 0; y < itemCount; y++) {
                        Object item = comboBox.getItemAt(y);

                        if (item instanceof String) {
                            String text = Translator.getInstance().translate((String)item, entry.forceDefault);

                            comboBox.removeItemAt(y);
                            comboBox.insertItemAt(text, y);
                        }
                    }
                    // Replacing the selected item can move the selection, so the saved index is
                    // selected again.
                    comboBox.setSelectedIndex(currentItem);
                    for (int y = 0; y < listeners.length; y++) {
                        comboBox.addItemListener(listeners[y]);
                    }
                } else {
                    String translatedText = null;
                    String translatedTooltip = null;
                    // The text captured at collection time is kept as the fallback when a
                    // translation does not fit.
                    String text = entry.text;
                    boolean flag = false;

                    // translatedText stays null when the stored text is blank; the component is
                    // updated only if its text or its tooltip is non-blank.
                    if (hasText(entry.text)) {
                        flag = true;
                        translatedText = Translator.getInstance().translate(entry.text, entry.forceDefault);
                    }
                    if (hasText(entry.tooltip)) {
                        flag = true;
                        translatedTooltip = Translator.getInstance().translate(entry.tooltip, entry.forceDefault);
                    }
                    if (flag) {
                        if (entry.component instanceof JLabel) {
                            if (translatedTooltip != null) {
                                ((JLabel)entry.component).setToolTipText(translatedTooltip);
                            }
                            // A visible label takes the translation only if it is narrower than
                            // the label width minus 10. For example, with width 100 a 85-pixel
                            // translation is used, while a 95-pixel one restores the stored text.
                            int length = measureText((Component)entry.component, "Label.font", translatedText);
                            int width = ((JLabel)entry.component).getWidth();

                            if (((JLabel)entry.component).isVisible()) {
                                if (length < (width - 10)) {
                                    ((JLabel)entry.component).setText(translatedText);
                                } else
                                if (translatedText != null) {
                                    ((JLabel)entry.component).setText(text);
                                }
                            }
                        } else
                        if (entry.component instanceof AbstractButton) {
                            // A nonzero entry.width replaces the button's actual width. The margin
                            // is 36, or 20 for radio buttons and check boxes. For example, a plain
                            // button 120 wide accepts a translation under 84 pixels, and a width
                            // of 0 accepts any translation.
                            int length = measureText((Component)entry.component, "Button.font", translatedText);
                            int width = ((AbstractButton)entry.component).getWidth();
                            int difference = 36;

                            if (entry.width != 0) {
                                width = entry.width;
                            }
                            if ((entry.component instanceof JRadioButton) || (entry.component instanceof JCheckBox)) {
                                difference = 20;
                            }
                            if (translatedText != null) {
                                if ((width == 0) || (length < (width - difference))) {
                                    ((AbstractButton)entry.component).setText(translatedText);
                                } else {
                                    ((AbstractButton)entry.component).setText(text);
                                }
                            }
                            if (translatedTooltip != null) {
                                ((AbstractButton)entry.component).setToolTipText(translatedTooltip);
                            }
                        } else
                        if (entry.component instanceof JTabbedPane) {
                            ((JTabbedPane)entry.component).setTitleAt(entry.tabIndex, translatedText);
                        } else
                        if (entry.component instanceof TitledBorder) {
                            // the bordered component may be a JPanel or a JScrollPane
                            if (measureText((Component)entry.titledComponent, "TitledBorder.font", translatedText) < (((Component)entry.titledComponent).getWidth() - 24)) {
                                ((TitledBorder)entry.component).setTitle(translatedText);
                            } else {
                                ((TitledBorder)entry.component).setTitle(text);
                            }
                        } else
                        if (entry.component instanceof TableColumn) {
                            // Only a String header is replaced; any other header object is set
                            // back unchanged.
                            Object value = ((TableColumn)entry.component).getHeaderValue();

                            if (value instanceof String) {
                                value = translatedText;
                            }
                            ((TableColumn)entry.component).setHeaderValue(value);
                        } else
                        if (entry.component instanceof Frame) {
                            ((Frame)entry.component).setTitle(translatedText);
                        } else
                        if (entry.component instanceof Dialog) {
                            ((Dialog)entry.component).setTitle(translatedText);
                        } else
                        if (entry.component instanceof Dialog) {
                            ((Dialog)entry.component).setTitle(translatedText);
                        }
                    }
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * Translates every registered entry list again, using the width and forceDefault stored in
     * each entry, then calls the optional hooks.
     */
    public void refreshAll() {
        Iterator iterator = entries.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry mapEntry = (Map.Entry)iterator.next();

            Vector entry = (Vector)mapEntry.getValue();
            translateEntries(entry);
        }
        if (refresher != null) {
            refresher.updateTexts();
        }
        if (layouter != null) {
            layouter.updateLayout();
        }
    }
}
