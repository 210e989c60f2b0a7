package com.jalvoro.javaclient;

/**
 * A media source offered in the virtual media menu: the text shown and its action command.
 */
public class VMNameData {
    public String name;
    public String cmd;

    public VMNameData(String name, String cmd) {
        this.name = name;
        this.cmd = cmd;
    }
}
