/*
 * Renders each user entry of a list as a label whose icon is a strip of 16-pixel slots drawn into
 * one reused image. Each call repaints the strip in the row's background color, then draws either
 * the all-users icon or the chat and lock icons for a single user into it. The renderer returns
 * itself, so the label, the image, its Graphics and the icon wrapping it are shared by every row
 * painted, and each call must fully redraw them.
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

public class UserListCellRenderer extends JLabel implements ListCellRenderer {

    /**
     * Loaded once when the class loads, from classpath resources under /res.
     */
    static final ImageIcon kvmLockIcon = loadIcon("/res/kvmlock.PNG");
    static final ImageIcon kmLockIcon = loadIcon("/res/kmlock.PNG");
    static final ImageIcon allUserIcon = loadIcon("/res/alluser.PNG");
    static final ImageIcon chatIcon = loadIcon("/res/chaten.PNG");

    int iconSlots = 3;
    Image buffer = null;
    Graphics2D bufferGraphics;
    ImageIcon bufferIcon;

    public UserListCellRenderer(){
        // Sizes the strip; the buffer below is 16 * 2 = 32 pixels wide and 16 high.
        iconSlots = 2;
        iconSlots = 2;
        buffer = new BufferedImage(16 * iconSlots, 16, BufferedImage.TYPE_INT_RGB);
        bufferGraphics = (Graphics2D)buffer.getGraphics();
        bufferIcon = new ImageIcon(buffer);
    }

    static protected ImageIcon loadIcon(String location)
    {
        return new ImageIcon(UserListCellRenderer.class.getResource(location));
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
    {

        if(isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
            // The strip is filled in the row's own background color, so the icon area blends with
            // a selected or unselected row.
            bufferGraphics.setColor(list.getSelectionBackground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
            bufferGraphics.setColor(list.getBackground());
        }

        // Clearing is needed because the buffer still holds the icons of the previously rendered
        // row.
        bufferGraphics.fillRect(0, 0, iconSlots * 16, 16);
        UserEntry user = (UserEntry)value;
        setText(user.toString());
        if(user.isAllUsers())
            bufferGraphics.drawImage(allUserIcon.getImage(), 0, 0, 16, 16, null);
        else {
            int slot = 0;
            // A user who is not enabled gets the chat icon in the second slot, at x = 16.
            if(!user.isEnabled())
                bufferGraphics.drawImage(chatIcon.getImage(), 16 * (slot + 1), 0, 16, 16, null);
            if(user.isKmLocked())
                bufferGraphics.drawImage(kmLockIcon.getImage(), 16 * slot, 0, 16, 16, null);
            // The kvm lock icon is drawn after the km lock icon at the same x = 0, so when both
            // hold only the kvm icon shows.
            if(user.isKvmLocked())
                bufferGraphics.drawImage(kvmLockIcon.getImage(), 16 * slot, 0, 16, 16, null);
        }

        setIcon(bufferIcon);

        if(user.isSelf())
            setForeground(Color.blue);

        setEnabled(list.isEnabled());
        setFont(list.getFont());

        setOpaque(true);

        // Clearing the fixed size lets the label measure its current text and icon before the size
        // is capped.
        setPreferredSize(null);
        getPreferredSize();
        Dimension d = getPreferredSize();

        // Caps the cell at 300 by 25; a measured 340 by 18 becomes 300 by 18.
        if(d.height > 25)
            d.height = 25;
        if(d.width > 300)
            d.width = 300;
        setPreferredSize(d);

        return this;
    }

}
