/*
 * Mutable holder of public fields that ViewerController.drawEvent passes to the viewer window;
 * kind starts at 1.
 */
package com.jalvoro.javaclient;

import java.util.Vector;

    public class CommandMessage {

        public int type;

        public String text;

        public int kind = 1;

        public Vector users;
        public UserEntry host;
        public int id;
        public int state;
        public Object[] recipients;

    }
