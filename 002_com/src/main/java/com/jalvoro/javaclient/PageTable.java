/*
 * Holds a table of entries as parallel arrays, where position i in each array describes entry i;
 * allocate sizes the arrays and describeEntry formats one entry as text.
 */
package com.jalvoro.javaclient;

public class PageTable {
    public int size;
    public int[] offsets;
    public int[] indices;
    public int[] sizes;
    public int[] flags;
    public String[] names;
    public String[] suffixes;
    
    /**
     * A size of zero or less sets the numeric arrays to null, so describeEntry needs a positive
     * size first.
     */
    public void allocate(int size){
        this.size = size;
        if (this.size > 0){
            offsets = new int[this.size];
            indices = new int[this.size];
            sizes = new int[this.size];
            flags = new int[this.size];
            flags = new int[this.size];
            names = new String[this.size];
            suffixes = new String[this.size];
        }
        else {
            offsets = null;
            indices = null;
            sizes = null;
            flags = null;
        }
    }
    
    public String describeEntry(int i){
        String s = names[i] + "/[";

        // Pad the one-based number to two digits
        if (indices[i] + 1 < 10) 
            s += "0";
        
        // For example, name A with index 4 and no suffix gives A/[05], and index 12 gives A/[13].
        s += (indices[i] + 1) + "]";
        
        if (suffixes[i] != null)
            s += suffixes[i];
        
        return s;
    }  
}
