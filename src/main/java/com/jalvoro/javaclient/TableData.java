/*
 * Parallel arrays for count entries, where index p refers to the same entry in ids, lengths,
 * offsets, versions, names and suffixes.
 */
package com.jalvoro.javaclient;

public class TableData
{
    public int count;

    public int[] ids;
    public int[] lengths;
    public int[] offsets;
    public int[] versions;
    public String[] names;
    public String[] suffixes;

    public void allocate(int capacity)
    {
        count=capacity;
        // count is set to capacity even when capacity is zero or negative; in that case the
        // numeric arrays become null.
        if(count>0)
        {
            this.ids=new int[capacity];
            this.versions=new int[capacity];
            this.lengths=new int[capacity];
            this.offsets=new int[capacity];
            this.offsets=new int[capacity];
            this.names=new String[capacity];
            this.suffixes=new String[capacity];
        } else
        {
            this.ids=null;
            this.versions=null;
            this.lengths=null;
            this.offsets=null;
        }
    }
    public String formatName(int p)
    {
        // Versions are shown one-based and padded to two digits: name "a", version 4 and suffix
        // ".x" give "a/[05].x", version 9 gives "a/[10]", and a null suffix is left out.
        String s=names[p]+"/[";
        if(versions[p]+1<10)
          s+="0";
        s+=(versions[p]+1)+"]";
        if(suffixes[p]!=null)
          s+=suffixes[p];
        return s;
    }
}
