package com.jalvoro.javaclient;

import java.io.UnsupportedEncodingException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Caps the whole text by encoded byte length. The insert offset does not matter, because only the
 * combined length is checked.
 */
public class LengthLimitedDocument2 extends PlainDocument
{
	private int maxBytes = 0;
	
	public LengthLimitedDocument2(int maxSize)
	{
        this.maxBytes = maxSize;
	}
	
	void setMaxBytes(int maxSize)
	{
        this.maxBytes = maxSize;
	}
	
    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
    {
        if (str == null)
        {
            return;
        }
        String before = this.getContent().getString(0, this.getLength());
        String after = before + str;
        int allowedBytes = this.maxBytes;
        boolean wide = TextRenderer.containsWideChar(after);
        boolean flag = false;
        if (wide)
        {
        	// With wide characters the text is measured in UTF-16BE and 2 bytes are reserved. For
        	// example, maxBytes 20 allows 18 bytes, which is 9 characters.
        	allowedBytes -= 2;
            try
            {
				byte[] bytes = after.getBytes("UTF-16BE");
				flag = bytes.length > allowedBytes;
	            if( flag )
	            {
	            	bytes = before.getBytes("UTF-16BE");
		            int bytesLength = bytes != null? bytes.length : 0;
	            	int availableBytes = allowedBytes - bytesLength;
	            	// The existing text already exceeds the limit, so the insert is dropped
	            	// entirely.
	            	if( availableBytes < 0 )
	            		return;
	            	// Keeps only as many characters as fit, at two bytes each.
	            	str = str.substring(0, availableBytes/2);
	            }
			}
            catch (UnsupportedEncodingException ex)
			{
			}
        }
        else
        {
        	// Otherwise bytes are counted in the platform default charset, and the trim counts
        	// existing text by characters.
        	byte[] bytes = after.getBytes();
			flag = bytes != null && bytes.length > allowedBytes;
			if( flag )
				str = str.substring(0, allowedBytes - before.length());
        }
        super.insertString(offset, str, a);
    }
}
