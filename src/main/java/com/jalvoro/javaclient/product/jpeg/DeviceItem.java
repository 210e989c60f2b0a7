package com.jalvoro.javaclient.product.jpeg;

public class DeviceItem
{
    int id;
    boolean notify; // sets the 0x80 flag of the mount list
    int mode;
    int kind; // 0-plain, 1-image, 2-folder
    /**
     * Starts true, so every newly created item is pending.
     */
    public boolean pending = true;
}
