package com.jalvoro.javaclient;

public interface ColorAdjustable extends CurveListener
{
    void setLevels(int red, int green, int blue);

    void setContrast(int level);
}
