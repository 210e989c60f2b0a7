package com.jalvoro.javaclient;

import java.awt.image.BufferedImage;

public interface VideoDisplay {

    void clear(int fillWithBlack);

    void applySettings(int width, VideoSize status);

    void drawRect(int index, int x, int y, int width, int height, boolean flush);

    void setSyncFlags(int flags, boolean showcursor, boolean multicasting, boolean newState, boolean newFps, boolean appendFrame);

    void drawEvent(int type, CommandMessage evt);

    void flush(int type);

    void drawPatch(int type, int data, UiEvent event);

    VMDataStruct readFrame(int type, int data, VMDataStruct vmData);

    void updateState(int type, KeyEventMessage data);

    BufferedImage getImage(int imageIndex);
}
