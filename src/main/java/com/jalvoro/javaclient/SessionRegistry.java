package com.jalvoro.javaclient;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Keeps the disk image clients of a session, keyed by file ID.
 */
public class SessionRegistry
{
    /**
     * Both maps use the same file ID keys; LinkedHashMap keeps mount order for disposal.
     */
    Map requests;
    Map packets; /* corresponding requests */


    /**
     * Initialize this registry.
     */
    public SessionRegistry()
    {
        requests = new LinkedHashMap(); /* active disk image clients */
        packets = new LinkedHashMap(); /* corresponding requests */
    }

    /**
     * Add a request to the registry. If mount is not successful, the request is not registered.
     *
     * @param req The DiskImage request instance
     * @return The status of the mount; negative on failure.
     */
    public int addRequest(MountRequest req)
    {
        int fileId;
        Integer mapKey;
        DiskImageClient dev;
        if(req.getMethod()==5){
        }
        // The sector count is set on req before the status check, so a failed mount still updates
        // it.
        dev=DiskImageClient.fromRequest(req, null);
        req.setSectorCount((int)dev.device.getSectorCount());
        fileId=dev.getStatus();
        if(fileId<0){
            // A negative status returns early and leaves both maps untouched.
            return fileId;
        }
        else{
            // Keys come from the request's file ID, not the returned status.
            mapKey=new Integer(req.getFileId());
            requests.put(mapKey,dev);
            packets.put(mapKey,req); /* save packet */
            return fileId;
        }
    }

    /**
     * Get the request instance that uses this file ID.
     *
     * @param key The file ID
     * @return If exists, the request instance; otherwise null.
     */
    public DiskImageClient getRequest(int key)
    {
        return (DiskImageClient)requests.get(new Integer(key));
    }

    /**
     * Replace the file ID attached to the request instance.
     *
     * @param orig The original file ID
     * @param now The new file ID
     */
    public void rekey(int orig, int now)
    {
        // orig must be registered, or pkt is null and setFileId throws; an existing entry under
        // now is overwritten.
        DiskImageClient req=getRequest(orig);
        requests.remove(new Integer(orig));
        requests.put(new Integer(now), req);
        MountRequest pkt = (MountRequest )packets.get(new Integer(orig));
        pkt.setFileId(now);
        packets.remove(new Integer(orig));
        packets.put(new Integer(now), pkt);
    }

    /**
     * Destroy and unmount all devices attached to requests.
     */
    public void disposeAll(JFrame frame)
    {
        int z;
        int size=requests.size();
        Map.Entry entry;
        DiskImageClient req;
        Iterator iterator=requests.entrySet().iterator();
        // Both maps are cleared only after every device has been unmounted.
        for(z=0;z<size;z++)
        {
            entry=(Map.Entry)iterator.next();
            Integer uint=(Integer )entry.getKey();
            req=(DiskImageClient )entry.getValue();
            req.unmount(frame);
        }
        requests.clear();
        packets.clear();
    }

    /**
     * Destroy and unmount a device attached to requests.
     *
     * @param fileId The file ID which attaches to the request we want to destroy and unmount
     */
    public void dispose(JFrame frame, int fileId)
    {
        Integer key=new Integer(fileId);
        DiskImageClient req=(DiskImageClient )requests.get(key);
        // An unknown ID is ignored, and the removes below change nothing.
        if(req!=null)
            req.unmount(frame);
        requests.remove(key);
        packets.remove(key);
    }
}
