package com.jalvoro.javaclient;

import java.awt.Dimension;

public class WindowSettings {
   public int count;
   public boolean visible;
   public boolean enabled;
   public int originX;
   public int originY;
   public Dimension size;
   public PortInfo source;
}
