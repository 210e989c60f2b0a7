/*
 * Caps a Swing text document at a byte budget by cutting each inserted string so that the current
 * content plus the insertion stays within maxBytes, wherever the insertion offset lies.
 */
package com.jalvoro.javaclient;

import java.io.UnsupportedEncodingException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class ByteLimitedDocument extends PlainDocument {
   private int maxBytes;

   public ByteLimitedDocument(int max) {
      this.maxBytes = max;
   }

   void setMaxBytes(int m) {
      this.maxBytes = m;
   }

   public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
      if (str != null) {
         String flush = this.getContent().getString(0, this.getLength());
         String left = flush + str;
         int max = this.maxBytes;
         // Text with wide characters is measured in UTF-16BE, two bytes per char, with two bytes
         // held back; e.g. maxBytes 20 with 5 chars present (10 bytes) leaves 8 bytes, so 4
         // inserted chars are kept.
         if (BitmapFontRenderer.hasWideChar(left)) {
            max -= 2;

            try {
               byte[] left_right = left.getBytes("UTF-16BE");
               if (left_right.length > max) {
                  byte[] flush_byte = flush.getBytes("UTF-16BE");
                  int left_byte = 0;
                  if (flush_byte != null) {
                     left_byte = flush_byte.length;
                  }

                  int right_byte = Math.max(max - left_byte, 0);
                  if (right_byte >= 0) {
                     str = str.substring(0, right_byte / 2);
                  }
               }
            } catch (UnsupportedEncodingException e) {
            }
         } else {
            // Other text is measured in the platform default charset, but the cut counts chars,
            // keeping max minus the current char length.
            byte[] left_right = left.getBytes();
            if (left_right != null && left_right.length > max) {
               str = str.substring(0, max - flush.length());
            }
         }

         super.insertString(offs, str, a);
      }
   }
}
