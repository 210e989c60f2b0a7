package com.jalvoro.javaclient;

import java.awt.Dimension;

public class KeyEventMessage {
   public int type;
   public boolean visible;
   public boolean enabled;
   public int originX;
   public int originY;
   public Dimension size;
   public PortInfo port;
}
