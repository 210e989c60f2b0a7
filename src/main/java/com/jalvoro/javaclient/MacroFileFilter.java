package com.jalvoro.javaclient;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class MacroFileFilter extends FileFilter {

    private String extension;
    private String description;

    public MacroFileFilter(String extension, String description) {
        this.extension = extension.toLowerCase();
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }

        return f.getName().toLowerCase().endsWith(extension);
    }

    @Override
    public String getDescription() {
        return description;
    }
}
