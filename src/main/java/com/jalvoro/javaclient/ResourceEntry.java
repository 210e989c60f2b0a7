/*
 * Record for one resource holding a name, an id, a sector size, a sector count, a flag word and a
 * changed mark. Bit 0x4 of flags marks the resource read-only. The low byte of sectorSize is read
 * as a kind code, where 1 means image and 2 means folder. copyFrom lets a list overwrite an entry
 * in place.
 */
package com.jalvoro.javaclient;

public class ResourceEntry
{
    public String name = "";

    /**
     * Stays -1 until an id is assigned, and ResourceList matches entries by this value.
     */
    public int resourceId = -1;

    public int sectorSize = 0;

    public int sectorCount = 0;

    public int flags = 0;

    boolean changed = false;

    void copyFrom(ResourceEntry resourceEntry)
    {
        this.name = resourceEntry.name;
        this.resourceId = resourceEntry.resourceId;
        this.sectorSize = resourceEntry.sectorSize;
        this.sectorCount = resourceEntry.sectorCount;
        this.flags = resourceEntry.flags;
        this.changed = resourceEntry.changed;
    }
    
    public boolean isWritable()
    {
        if((flags & 0x4) != 0) return false;
        
        return true;
    }

    public void setReadOnly()
    {
        flags |= 0x4;
    }
    
	public void setChanged(boolean changed)
	{
		this.changed = changed;
	}
    
    public boolean isChanged()
    {
    	return changed;
    }
    
    public boolean isImage() {
    	// Only the low eight bits count, so a sectorSize of 0x101 still reads as an image.
    	if((sectorSize & 0xFF) == 1) {
    		return true;
    	} else
    		return false;
    }
    
    public boolean isFolder() {
    	if((sectorSize & 0xFF) == 2) {
    		return true;
    	} else
    		return false;
    }
    
    public boolean isImageOrFolder() {
    	if(isImage() || isFolder()) return true;
    	else return false;
    }

    public String toString()
    {
        return "resource:" + resourceId +
               ", name:" + name + ", flag:" + flags + ", sector size:" + sectorSize +
               ", sector count: " + sectorCount;
    }
}
