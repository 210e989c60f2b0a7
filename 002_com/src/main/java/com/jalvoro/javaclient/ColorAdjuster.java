package com.jalvoro.javaclient;

/**
 * Adds channel offsets and brightness; ScreenRenderer rebuilds its colour maps on each call.
 */
public interface ColorAdjuster extends CurveSink {

    public void setOffsets(int r, int g, int b);

    public void setBrightness(int level);
}
