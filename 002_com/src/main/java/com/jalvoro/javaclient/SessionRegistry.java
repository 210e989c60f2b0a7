package com.jalvoro.javaclient;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Keeps each opened channel and its request message under the same handle number; both maps change
 * together.
 */
public class SessionRegistry {

    Map handles = new LinkedHashMap();
    Map requests = new LinkedHashMap();

    public int register(CommandMessage msg) {
        if(msg.getType()==0x0005)
        {
        }
        ChannelInfo handle = ChannelInfo.create(msg, null);
        msg.setHandle(handle.session.getHandle());
        // Only a non-negative result from open stores the entry; a failed open leaves both maps
        // untouched and its result is returned.
        int result = handle.open();
        if (result >= 0) {
            Integer handleKey = new Integer(msg.getHandle());
            handles.put(handleKey, handle);
            requests.put(handleKey, msg);
        }
        return result;
    }

    public ChannelInfo find(int handleNumber) {
        return (ChannelInfo) handles.get(new Integer(handleNumber));
    }

    /**
     * Moves the channel and its message to the new number and updates the message's handle to
     * match. The old number must be present.
     */
    public void rekey(int oldHandleNumber, int newHandleNumber) {
        ChannelInfo handle = find(oldHandleNumber);
        handles.remove(new Integer(oldHandleNumber));
        handles.put(new Integer(newHandleNumber), handle);

        CommandMessage msg = (CommandMessage) requests.get(new Integer(oldHandleNumber));
        msg.setHandle(newHandleNumber);

        requests.remove(new Integer(oldHandleNumber));
        requests.put(new Integer(newHandleNumber), msg);
    }

    /**
     * count is taken first; each channel is closed, then both maps are emptied.
     */
    public void closeAll(JFrame owner) {
        int count = handles.size();
        Iterator it = handles.entrySet().iterator();

        for (int i = 0; i < count; i++) {
           Map.Entry entry = (Map.Entry) it.next();
            Integer key = (Integer) entry.getKey();
            ChannelInfo handle = (ChannelInfo) entry.getValue();

            handle.close(owner);
        }

        handles.clear();
        requests.clear();

    }

    /**
     * Both maps drop the number even when no channel is stored under it.
     */
    public void close(JFrame owner,int iRemote) {

        Integer key=new Integer(iRemote);
        ChannelInfo handle = (ChannelInfo) handles.get(key);
        if(handle!=null)
            handle.close(owner);

        handles.remove(key);
        requests.remove(key);
    }
}
