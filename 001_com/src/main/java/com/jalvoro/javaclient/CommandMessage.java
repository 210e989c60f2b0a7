package com.jalvoro.javaclient;

import java.util.Vector;

    public class CommandMessage {

        public int type;

        public String text;

        public int code = 1;

        public Vector args;
        public HostInfo host;
        public int param1;
        public int param2;
        public Object[] data;

    }
