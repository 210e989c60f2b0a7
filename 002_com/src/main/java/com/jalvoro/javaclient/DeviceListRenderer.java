/*
 * Renders each server entry of a list as a label with the entry's text and a small strip of status
 * symbols as its icon. One off-screen image per renderer is cleared and redrawn on every call and
 * shown through a single icon that wraps it. This works because the list paints each cell right
 * after asking for it. Colours, font and size are reset on each call, so nothing carries over from
 * the row drawn before.
 */
package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * ListCellRenderer class that draws list entries together with their status
 * icons
 */
public class DeviceListRenderer extends JLabel implements ListCellRenderer {

    static final ImageIcon kvmLockIcon = loadIcon("/res/kvmlock.PNG");
    static final ImageIcon kmLockIcon = loadIcon("/res/kmlock.PNG");
    static final ImageIcon allUserIcon = loadIcon("/res/alluser.PNG");
    static final ImageIcon chatIcon = loadIcon("/res/chaten.PNG");
    int iconSlots = 3;
    Image iconImage = null;
    Graphics2D iconGraphics;
    ImageIcon compositeIcon;

    public DeviceListRenderer() {
        iconSlots = 2;
        iconSlots = 2;
        // The strip is 16 pixels high and 16 wide per slot, so 32 by 16 with two slots. Its
        // graphics and the icon built from it are reused for every cell.
        iconImage = new BufferedImage(16 * iconSlots, 16, BufferedImage.TYPE_INT_RGB);
        iconGraphics = (Graphics2D) iconImage.getGraphics();
        compositeIcon = new ImageIcon(iconImage);
    }

    protected static ImageIcon loadIcon(String fname) {
        return new ImageIcon(DeviceListRenderer.class.getResource(fname));
    }

    /**
     * Gets the ListCellRendererComponent attribute of the DeviceListRenderer
     * object
     *
     * @param list The JList
     * @param value The object to draw
     * @param index The index in list
     * @param isSelected Is selected?
     * @param hasFocus Has focus?
     * @return the ListCellRendererComponent value
     */
    @Override
    public Component getListCellRendererComponent(JList list,
            Object value, int index,
            boolean isSelected, boolean hasFocus) {
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
            iconGraphics.setColor(list.getSelectionBackground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
            iconGraphics.setColor(list.getBackground());
        }
        // Filling the whole strip with the row's background wipes the previous row's symbols, so
        // empty slots blend into the row.
        iconGraphics.fillRect(0, 0, iconSlots * 16, 16);
        ServerInfo info = (ServerInfo) value;
        setText(info.toString());
        // Direct entries show only the all-user symbol in the first slot.
        if (info.isDirect()) {
            iconGraphics.drawImage(allUserIcon.getImage(), 0, 0, 16, 16, null);
        } else {
            // iconNum stays 0, so the chat symbol goes in the second slot at x 16 and both lock
            // symbols go in the first slot at x 0. When an entry is both secure and hidden, the
            // kvm lock is drawn over the km lock.
            int iconNum = 0;
            if (!info.isEnabled()) {
                iconGraphics.drawImage(chatIcon.getImage(), 16 * (iconNum + 1), 0, 16, 16, null);
            }
            if (info.isSecure()) {
                iconGraphics.drawImage(kmLockIcon.getImage(), 16 * iconNum, 0, 16, 16, null);
            }

            if (info.isHidden()) {

                iconGraphics.drawImage(kvmLockIcon.getImage(), 16 * iconNum, 0, 16, 16, null);
            }
        }
        setIcon(compositeIcon);
        if (info.isProxy()) {
            setForeground(java.awt.Color.blue);
        }
        setEnabled(list.isEnabled());
        setFont(list.getFont());
        setOpaque(true);
        // Clearing the preferred size makes the label work it out again from the new text and
        // icon. The result is capped at 300 by 25, so a label that wants 420 by 18 gets 300 by 18.
        setPreferredSize(null);
        getPreferredSize();
        Dimension d = getPreferredSize();
        if (d.height > 25) {
            d.height = 25;
        }
        if (d.width > 300) {
            d.width = 300;
        }
        setPreferredSize(d);
        return this;
    }
}
