/*
 * Swing text model that limits length and filters what a user types or pastes into a text
 * component. With no pattern set, each insertion is first checked against maxLength and then
 * passed through a per-mode character filter. With a pattern set, the whole inserted string must
 * match it as a regular expression.
 */
package com.jalvoro.javaclient;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class FilteredDocument extends PlainDocument {
    int maxLength;
    int filterMode;
    String pattern;

    /**
     * mode picks the filter: 0 keeps all text, 1 uppercases, 2 keeps digits, 3 keeps hex digits, 4
     * keeps digits and commas, 5 removes path-like symbols, and 6 keeps letters, uppercased. Any
     * other mode beeps.
     */
    public FilteredDocument(int maxlen, int mode) {
        this.maxLength = maxlen;
        this.filterMode = mode;
        this.pattern = null;
    }

    @Override // javax.swing.text.PlainDocument, javax.swing.text.AbstractDocument, javax.swing.text.Document
    public void insertString(int offs, String str, AttributeSet attrs) throws BadLocationException {
        String s = str;
        // pattern starts null, so the mode filter applies until other code assigns a pattern.
        if (this.pattern == null) {
            // An insertion that would exceed maxLength is dropped whole and silently, even if
            // filtering would have shortened it.
            if (getLength() + str.length() <= this.maxLength) {
                switch (this.filterMode) {
                    case 0:
                        super.insertString(offs, new String(s), attrs);
                        return;
                    case 1:
                        super.insertString(offs, new String(s.toUpperCase()), attrs);
                        return;
                    case 2:
                        // offs advances only for kept characters, so they stay adjacent; "1a2" at
                        // offset 0 inserts "1" at 0 and "2" at 1. Rejected characters insert an
                        // empty string, which changes nothing.
                        String checkChars2 = "0123456789";
                        for (int ixt2 = 0; ixt2 < s.length(); ixt2++) {
                            if (checkChars2.contains(s.substring(ixt2, ixt2 + 1))) {
                                super.insertString(offs++, new String(s.substring(ixt2, ixt2 + 1)), attrs);
                            } else {
                                super.insertString(offs + ixt2, new String(""), attrs);
                            }
                        }
                        return;
                    case 3:
                        String checkChars3 = "0123456789abcdefABCDEF";
                        for (int ixt3 = 0; ixt3 < s.length(); ixt3++) {
                            if (checkChars3.contains(s.substring(ixt3, ixt3 + 1))) {
                                super.insertString(offs++, new String(s.substring(ixt3, ixt3 + 1)), attrs);
                            } else {
                                super.insertString(offs + ixt3, new String(""), attrs);
                            }
                        }
                        return;
                    case 4:
                        String checkChars4 = "0123456789,";
                        for (int ixt4 = 0; ixt4 < s.length(); ixt4++) {
                            if (checkChars4.contains(s.substring(ixt4, ixt4 + 1))) {
                                super.insertString(offs++, new String(s.substring(ixt4, ixt4 + 1)), attrs);
                            } else {
                                super.insertString(offs + ixt4, new String(""), attrs);
                            }
                        }
                        return;
                    case 5:
                        // Inverse of the other modes: characters in this set are removed and all
                        // others are kept.
                        String checkChars5 = "/#? \\:\"%";
                        for (int ixt5 = 0; ixt5 < s.length(); ixt5++) {
                            if (checkChars5.contains(s.substring(ixt5, ixt5 + 1))) {
                                super.insertString(offs + ixt5, new String(""), attrs);
                            } else {
                                super.insertString(offs++, new String(s.substring(ixt5, ixt5 + 1)), attrs);
                            }
                        }
                        return;
                    case 6:
                        String checkChars6 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
                        for (int ixt6 = 0; ixt6 < s.length(); ixt6++) {
                            if (checkChars6.contains(s.substring(ixt6, ixt6 + 1))) {
                                // Letters are inserted uppercased, so "aB1" becomes "AB".
                                super.insertString(offs++, new String(s.substring(ixt6, ixt6 + 1)).toUpperCase(), attrs);
                            } else {
                                super.insertString(offs + ixt6, new String(""), attrs);
                            }
                        }
                        return;
                    default:
                        Toolkit.getDefaultToolkit().beep();
                        return;
                }
            }
            return;
        }
        // The pattern branch ignores maxLength and accepts or rejects the whole string; there is
        // no partial filtering.
        if (str.matches(this.pattern)) {
            super.insertString(offs, new String(str), attrs);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
