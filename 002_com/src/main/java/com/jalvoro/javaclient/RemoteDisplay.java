/*
 * Declares the operations a remote display offers: setting quality and screen size, updating
 * regions, setting flags and frames, and resetting. It also draws cells, reads into a
 * VMDataStruct, applies DisplayOptions and returns a frame as a BufferedImage. Every method takes
 * an int as its first argument.
 */
package com.jalvoro.javaclient;

import java.awt.image.BufferedImage;

public interface RemoteDisplay
{

    public abstract void setQuality(int i);

    public abstract void setScreen(int i, ScreenSize screensize);

    public abstract void updateRegion(int i, int j, int k, int l, int i1, boolean flag);

    public abstract void setFlags(int i, boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4);

    public abstract void setFrame(int i, ServerMessage commmsg);

    public abstract void resetDisplay(int i);

    public abstract void drawCell(int i, int j, Event event);

    public abstract VMDataStruct readData(int i, int j, VMDataStruct videodatastruct);

    public abstract void applyUpdate(int i, DisplayOptions screenoptions);

    public abstract BufferedImage getFrameImage(int i);
}
