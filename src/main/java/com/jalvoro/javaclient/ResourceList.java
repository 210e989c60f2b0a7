/*
 * Named collection of resource entries keyed by resourceId and kept in insertion order in a raw
 * Vector. Every lookup is a linear scan. put overwrites an existing entry's fields instead of
 * swapping the object, so references held elsewhere see the update.
 */
package com.jalvoro.javaclient;

import java.util.Vector;

public class ResourceList
{
    public String name = "";
    public Vector entries = new Vector();
    public boolean dirty = false;
    public int generation = 0;

    public void put(ResourceEntry resourceEntry)
    {
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            ResourceEntry entry = (ResourceEntry)entries.get(i);
            if(entry.resourceId == resourceEntry.resourceId) {
                entry.copyFrom(resourceEntry);
                return;
            }
        }

        // Reached only when no entry has this id, so ids stay unique as long as every add goes
        // through put.
        entries.add(resourceEntry);
    }

    public ResourceEntry findById(int id)
    {
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            ResourceEntry entry = (ResourceEntry)entries.get(i);
            if(entry.resourceId == id)
                return entry;
        }

        return null;
    }

    /**
     * Removes only the first entry with this id, and an unknown id leaves the list unchanged.
     */
    public void removeById(int id)
    {
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            ResourceEntry entry = (ResourceEntry)entries.get(i);
            if(entry.resourceId == id) {
                entries.remove(i);
                return;
            }
        }
    }
}
