/*
 * A file chooser filter that shows every directory, so folders stay browsable, and otherwise only
 * files whose lower-cased extension is iso.
 */
package com.jalvoro.javaclient;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileOnlyFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }

        String extension = getExtension(f);
        if (extension != null) {
            if (extension.equals("iso")) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    public static String getExtension(File f) {
        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');

        // There is no extension without a dot, or with the dot first (".iso") or last ("a.").
        // "Disk.ISO" gives "iso".
        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }

    @Override
    public String getDescription() {
        return "CD Image Files(*.iso)";
    }
}
