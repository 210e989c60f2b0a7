/*
 * Paints one line of text centered on a filled background canvas. When Environment.customFont is
 * null it uses AWT drawString with a 24-point Dialog font, and otherwise it uses the shared
 * TextRenderer. setText redraws canvasGraphics only when the text actually changes. getImage
 * builds a separate white sample image reading "Demo" on its first call and returns that same
 * image afterwards.
 */
package com.jalvoro.javaclient;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

class TextBadge extends BaseCanvas {
    Color textColor = Color.yellow;
    Color backgroundColor = Color.blue;
    TextRenderer textRenderer;
    private BufferedImage image;
    private String text = "";
    BasicStroke stroke = new BasicStroke(1.0f);
    public boolean painted = false;
    public final static Font defaultFont = new Font("Dialog",
    		 Font.PLAIN,
    		 24);

    public TextBadge(int scale) {
        super(scale);

        textRenderer = Translator.getInstance().getTextRenderer();
        painted = false;
    }

    public void reset()
    {
        super.resetCanvas(true);
        painted = false;
    }

    /**
     * Ignores the requested scale and always passes 1.0 to the base canvas.
     */
    @Override
    void setScale(float scale)
    {
         super.setScale(1.0f);
    }

    void renderDemoImage(){
        String text = "Demo";

        // The sample image is the rendered text width plus 2 pixels of padding on each side, with
        // a fixed height of 50.
        int width = 2 + textRenderer.getTextWidth(text, false) + 2; 
        int height = 50;
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = (Graphics2D)image.getGraphics();
        graphics.setColor(Color.white);
        graphics.fillRect(0,0,width, height);
        graphics.setColor(Color.blue);
        graphics.setStroke(stroke);

        int textWidth = textRenderer.getTextWidth(text, false);
        int textHeight = getTextHeight(); 

        // Centers the text and clamps negative offsets to 0, so text larger than the image starts
        // at its edge. For example, width 100 and text width 80 give x 10, and height 50 with text
        // height 36 gives y 7.
        int xTexPos = (width-textWidth)/2;
        int yTextPos = (height-textHeight)/2;

        xTexPos = (xTexPos < 0)? 0 : xTexPos;
        yTextPos = (yTextPos < 0)? 0 : yTextPos;

            textRenderer.setTargetSize(width, height);
            textRenderer.drawText(graphics, 2, xTexPos, yTextPos, text, false);

    }

    Image getImage(){
        if (image == null) {
            renderDemoImage();
        }
        return image;
    }

    /**
     * Returns a fixed 36 (24 times 1.5), whatever font or text is in use.
     */
    public int getTextHeight(){
        return (int)(24*1.5);
    }

    public int getTextWidth(String text) {
        return textRenderer.getTextWidth(text, false)+4;
    }

    public void setTextColor(Color color) {
        textColor = color;
    }

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
    }

    public String getText(){
        return text;
    }
    /**
     * Null is ignored, and unchanged text returns without repainting; since text starts as "",
     * setText("") draws nothing.
     */
    public void setText(String s){
        if (s == null) return;
        if (text.equals(s)) return;

        text = s;

        canvasGraphics.setColor(backgroundColor);
        canvasGraphics.fillRect(0,0,getWidth(), getHeight());
        canvasGraphics.setColor(textColor);

        canvasGraphics.setStroke(stroke);
        if ( Environment.customFont == null){
        	// use system font
            canvasGraphics.setFont(defaultFont);
            FontMetrics fm = canvasGraphics.getFontMetrics();

            int w = fm.stringWidth(s);
            int ascent = fm.getAscent();
            int fh = fm.getHeight();

            int xPos = (getWidth() - w)/2;
            
            // Puts the baseline a quarter of the ascent below the vertical middle. For example,
            // height 40 and ascent 20 give yPos 25.
            int yPos = (getHeight()/2 ) + ascent/4;
            canvasGraphics.drawString(s, xPos, yPos);   
        } else {

            int textWidth = textRenderer.getTextWidth(s, false);
            int textHeight = getTextHeight(); 

            int xTexPos = (getWidth()-textWidth)/2;
            int yTextPos = (getHeight()-textHeight)/2;

            xTexPos = (xTexPos < 0)? 0 : xTexPos;
            yTextPos = (yTextPos < 0)? 0 : yTextPos;
            
            textRenderer.setTargetSize(getWidth(), getHeight());
            textRenderer.drawText(canvasGraphics, 2, xTexPos, yTextPos, s, false);

        }
    }
}
