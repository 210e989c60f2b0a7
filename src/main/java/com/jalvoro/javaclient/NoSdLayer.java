package com.jalvoro.javaclient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * The NOSD layer (layer 4 of LayerManager): the on-screen display the switch draws
 * with RequestMessage packets, and the text field through which the user answers it.
 *
 * Requests (RequestMessage.type):
 *  1  open     a drawing area of width x height at x, y, cleared to the background colour;
 *              subType 0: an OSD screen shown in place of the video (x, y are 0),
 *              subType 1: a box (a message, an error) shown over the video
 *  2  close
 *  3  copy     the width x height area at srcX, srcY to x, y
 *  4  colour   red, green, blue; style 0 = foreground, otherwise background
 *  5  fill     x, y, width, height in the foreground colour
 *  6  edit     opens the text field: value = its code, data = its text; the text the user
 *              enters (or the old one, on Escape) goes back through the data listener with that code
 * 16  field    the place (x, y) and the size in bytes (dataLength) of the text field
 * 22  text     data = the text, drawn at x, y within width x height; style = font size
 * 24  refresh  shows the area again (flag 1: asked by the client itself after a resolution change)
 * 25  image    data = an encoded image (PNG, JPEG, GIF, BMP), drawn into x, y, width, height
 * Coordinates are those of the drawing area. The answer (getResult) is 0 for a request
 * carried out and -1 for one that is not, and while the user edits the field.
 */
public class NoSdLayer extends ImagePanel
{
    JFrame frame;
    ModalDialog inputDialog;
    JTextField inputField;
    int inputCode = -1;
    byte[] pendingBytes;
    DataListener dataListener;
    boolean editing = false;

    ViewerWindow context;
    ImageLayer area;
    boolean boxMode = false;
    Color foreground = Color.white;
    Color background = Color.black;
    int fieldX;
    int fieldY;
    int fieldSize = 32;
    int result = -1;

    NoSdLayer(int layer, ViewerWindow context)
    {
        super(layer);
        this.context = context;
        frame = context;

        inputField = new JTextField();
        inputField.addKeyListener(new KeyHandler(this));
        inputDialog = new ModalDialog(this, frame, false);
        inputDialog.setUndecorated(true);
        inputDialog.getContentPane().add(inputField, BorderLayout.CENTER);

        addMouseListener(new MouseClickHandler(this));
    }

    public synchronized Rectangle processRequest(RequestMessage msg)
    {
        Rectangle changed = null;
        result = 0;

        if (msg.type == 1)
        {
            boxMode = (msg.subType == 1);
            area = new ImageLayer(this, msg.x, msg.y, msg.x + msg.width, msg.y + msg.height, 100);
            area.graphics.setColor(background);
            area.graphics.fillRect(0, 0, area.width, area.height);
            setVisible(true);
            changed = changedArea(0, 0, area.width, area.height);
        }
        else if (msg.type == 2)
        {
            editing = false;
            inputDialog.setVisible(false);
            area = null;
            boxMode = false;
            setVisible(false);
        }
        else if (area == null)
        {
            // nothing is open to draw on
            result = -1;
        }
        else
        {
            Graphics2D g = area.graphics;
            switch (msg.type)
            {
                case 3:
                    g.copyArea(msg.srcX, msg.srcY, msg.width, msg.height, msg.x - msg.srcX, msg.y - msg.srcY);
                    changed = changedArea(msg.x, msg.y, msg.width, msg.height);
                    break;
                case 4:
                    if (msg.style == 0)
                        foreground = new Color(msg.red, msg.green, msg.blue);
                    else
                        background = new Color(msg.red, msg.green, msg.blue);
                    break;
                case 5:
                    g.setColor(foreground);
                    g.fillRect(msg.x, msg.y, msg.width, msg.height);
                    changed = changedArea(msg.x, msg.y, msg.width, msg.height);
                    break;
                case 6:
                    edit(msg.value, msg.data);
                    break;
                case 16:
                    fieldX = msg.x;
                    fieldY = msg.y;
                    fieldSize = msg.dataLength;
                    break;
                case 22:
                    Font font = TextBox.DEFAULT_FONT;
                    if (msg.style > 0)
                        font = font.deriveFont((float) msg.style);
                    g.setFont(font);
                    g.setColor(foreground);
                    g.setClip(msg.x, msg.y, msg.width, msg.height);
                    g.drawString(AppUtils.decodeStringTrimmed(msg.data, 0, msg.data.length), msg.x, msg.y + g.getFontMetrics().getAscent());
                    g.setClip(null);
                    changed = changedArea(msg.x, msg.y, msg.width, msg.height);
                    break;
                case 24:
                    setVisible(true);
                    changed = changedArea(0, 0, area.width, area.height);
                    break;
                case 25:
                    BufferedImage picture = null;
                    try
                    {
                        picture = ImageIO.read(new ByteArrayInputStream(msg.data));
                    } catch (IOException ex)
                    {
                        AppContext.getInstance().getLogger().error("NOSD image: " + ex.getMessage());
                    }
                    if (picture == null)
                    {
                        result = -1;
                        break;
                    }
                    g.drawImage(picture, msg.x, msg.y, msg.width, msg.height, null);
                    changed = changedArea(msg.x, msg.y, msg.width, msg.height);
                    break;
                default:
                    result = -1;
                    break;
            }
        }

        // a request of the client itself is not answered
        if (msg.flag != 0)
            result = -1;

        return changed;
    }

    // what LayerManager has to show again: the box as a whole, or the changed part of the OSD screen
    Rectangle changedArea(int x, int y, int width, int height)
    {
        if (boxMode)
            return new Rectangle(area.bounds);
        Rectangle r = new Rectangle(x, y, width, height).intersection(new Rectangle(0, 0, area.width, area.height));
        if (r.isEmpty())
            return null;
        return r;
    }

    void edit(int code, byte[] text)
    {
        inputCode = code;
        pendingBytes = text;
        inputField.setDocument(new ByteLimitedDocument(fieldSize));
        inputField.setColumns(fieldSize);
        inputField.setText(AppUtils.decodeStringTrimmed(text, 0, text.length));
        inputDialog.pack();

        Point p = context.getDesktop().getView().getLocationOnScreen();
        inputDialog.setLocation(p.x + area.bounds.x + fieldX, p.y + area.bounds.y + fieldY);

        editing = true;
        inputDialog.setVisible(true);
        inputField.requestFocusInWindow();
    }

    // sends the text of the field with its code; the field has been answered once it is hidden
    void sendText(String text, int code)
    {
        if (!inputDialog.isVisible())
            return;
        editing = false;
        byte[] bytes = AppUtils.encodeString(text);
        dataListener.onFrame(false, code, bytes, bytes.length);
    }

    // a click on the box brings the text field back while it waits for the user
    void activate()
    {
        if (editing)
        {
            inputDialog.setVisible(true);
            inputField.requestFocusInWindow();
        }
    }

    public void attach(DataListener listener)
    {
        dataListener = listener;
    }

    int getPendingRequestId()
    {
        if (editing)
            return inputCode;
        return -1;
    }

    int getResult()
    {
        if (editing)
            return -1;
        return result;
    }

    boolean hasError()
    {
        return boxMode;
    }

    // open: there is a drawing area to show
    @Override
    public boolean isValid()
    {
        return area != null;
    }

    @Override
    public BufferedImage getImage()
    {
        if (area == null)
            return null;
        return area.image;
    }

    void cleanup()
    {
        editing = false;
        inputDialog.dispose();
        area = null;
    }
}
