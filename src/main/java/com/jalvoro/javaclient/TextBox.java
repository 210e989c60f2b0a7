/*
 * A text label panel that draws a string centred into the inherited graphics context. It uses the
 * default AWT font when IsoTables.bufA is null and the shared bitmap renderer otherwise. setText
 * ignores null and unchanged strings, then clears to the background colour and draws in the text
 * colour. renderImage builds a separate off-screen image lazily on the first getTextImage call.
 * Opacity requests are overridden so the box stays opaque.
 */
package com.jalvoro.javaclient;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

class TextBox extends ImagePanel {
    Color textColor = Color.yellow;
    Color backgroundColor = Color.blue;
    BitmapFontRenderer textRenderer;
    private BufferedImage image2;
    private String text = "";
    BasicStroke stroke = new BasicStroke(1f);
    
    public boolean rendered = false;
    public TextBox( int id){
    	super(id);
        textRenderer = Localizer.getInstance().getRenderer();
        rendered = false;
    }
    
    public void reset(){
    	super.ensureImage(true);
    	rendered = false;
    }
   
    @Override
    void setOpacity(float opacity){
    	// Any requested opacity is replaced by 1.0 before it reaches the parent.
    	super.setOpacity(1.0f);
    }
    
    void renderImage(){
    	String str = "Demo";
		// The width is the measured text plus 2 pixels on each side; text measuring 40 gives a
		// 44-wide image and an x offset of 2.
		int width = 2 + textRenderer.measureString(str, false) + 2;
		int height = 50;
		image2 = new BufferedImage(width, height, 1);
		Graphics2D g = (Graphics2D)image2.getGraphics();
		 g.setColor(Color.white);
	     g.fillRect(0,0,width,height);
	     g.setColor(Color.blue);
	     g.setStroke(stroke);
		int textWidth, textHeight, strx, stry;
		int charOffset = 2;
		textWidth = textRenderer.measureString(str,false);
		textHeight = getTextHeight();
		strx = (width  - textWidth)/2;;
        // With height 50 and text height 36, stry is 7; negative offsets are clamped to 0 so
        // oversized text starts at the edge.
        stry = (height - textHeight)/2;
        strx = (strx < 0)?0:strx;
        stry = (stry < 0)?0:stry;
        textRenderer.setSize(width,height);
		textRenderer.drawString(g, charOffset, strx, stry, str,false);
		
    }
    
    Image getTextImage(){
    	if( image2 == null){
    		renderImage();
    	}
    	return image2;
    }
    
    /**
     * Fixed at 36 pixels whatever the string, and used for vertical centring in both drawing
     * paths.
     */
    public  int getTextHeight(){
        return 18*2;
    }
    
    /**
     * Adds 2 pixels of padding per side, matching the width computed in renderImage.
     */
    public  int getTextWidth(String str){
        return textRenderer.measureString(str,false) + 2*2;
    }
    
    public void setTextColor(Color color){
        textColor = color;
    }

    public void setBackgroundColor(Color color){
        backgroundColor = color;
    }

    public String getText(){
        return text;
    }
    
    
    public static final Font DEFAULT_FONT = new Font("Dialog",Font.PLAIN,24);
    
    public void setText(String str){
        if( str == null){
            return;
        }
        // Repeating the current string returns before any drawing, so the surface is only redrawn
        // when the text changes.
        if( text.equals(str)){
            return;
        }
        text = str;

        graphics.setColor(backgroundColor);
        graphics.fillRect(0,0,getWidth(),getHeight());

        graphics.setColor(textColor);
        graphics.setStroke(stroke);

        
        if(IsoTables.bufA == null){
            graphics.setFont(DEFAULT_FONT);

            FontMetrics fontM = graphics.getFontMetrics();
            int strLen = fontM.stringWidth(str);
            int strHeight = fontM.getAscent();
            int strDescent = fontM.getHeight();

            int strx = (getWidth()  - strLen)/2;
            // drawString takes a baseline, so y is the middle plus a quarter of the ascent; a
            // 60-high box with ascent 24 gives a baseline of 36.
            int stry = getHeight()/2 + strHeight/4;

            graphics.drawString(str,strx,stry);
        }else{        
        	int textWidth, textHeight, strx, stry;
            int charOffset = 2;
            textWidth = textRenderer.measureString(str,false);
            textHeight = getTextHeight();
            strx = (getWidth()  - textWidth)/2;;
            stry = (getHeight() - textHeight)/2;
            strx = (strx < 0)?0:strx;
            stry = (stry < 0)?0:stry;
            // The renderer is sized to the box before drawing, just as renderImage sizes it to its
            // own image.
            textRenderer.setSize(this.getWidth(),this.getHeight());
            textRenderer.drawString(graphics,charOffset, strx, stry, str,false);
        
        }
    }

}
