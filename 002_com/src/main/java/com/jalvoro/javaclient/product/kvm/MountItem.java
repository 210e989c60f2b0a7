/*
 * One mounted item's id, kind, mode and write flag; needsSync starts true.
 */
package com.jalvoro.javaclient.product.kvm;

public class MountItem
{
    int fileId;
    int type;
    int mode;
    boolean writable;
    public boolean needsSync;
    
    public MountItem() {
        this.needsSync = true;
    }
}
