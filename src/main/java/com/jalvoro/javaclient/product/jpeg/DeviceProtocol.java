/*
 * Builds and sends the client side of a device-mount packet protocol and handles the commands that
 * come back. Every outgoing packet is assembled in the shared buffer with its payload from offset
 * 4, closed by writeHeader and handed to transmit, which either queues it through the product's
 * packet queue or writes it directly. mountItems gives each disk a rolling file id, announces each
 * disk that is not type 2 with a 0x08 request while no mount has failed, and parks the resulting
 * DeviceItem list in pendingLists under the dongle id. That list goes out as a mount list at once
 * when only type 2 disks were given, otherwise when dispatch reports the final ids through
 * updateItemId. dispatch also passes sector read, write and erase requests to the product's
 * listener, keeps hubId, onBoardId and deviceList current, and starts a poll that pollIfDue
 * repeats while the listener keeps the polling flag set.
 */
package com.jalvoro.javaclient.product.jpeg;

import com.jalvoro.javaclient.VMData;
import com.jalvoro.javaclient.VMDataStruct;
import com.jalvoro.javaclient.AppUtils;
import com.jalvoro.javaclient.Packet;
import com.jalvoro.javaclient.SessionRegistry;
import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.ResourceEntry;
import com.jalvoro.javaclient.ResourceList;
import com.jalvoro.javaclient.VirtualDriveManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

public class DeviceProtocol
{
    /**
     * Owning product: supplies dongleId, mode, the listener that answers read, write, erase and
     * poll requests, the packet queue and the direct writeBytes path.
     */
    KNProductImp product;
    JFrame frame;
    /**
     * Next file id handed out by mountItems; kept in 0..255 and wraps from 255 to 0.
     */
    int fileCounter;


    /**
     * Maps an Integer dongle id (low byte) to the List of DeviceItem objects mounted for it;
     * insertion order fixes the order in which updateItemId and removeItem walk the lists.
     */
    Map pendingLists = new LinkedHashMap();
    /**
     * Single 2048-byte scratch area shared by every outgoing packet: bytes 0 to 3 take the header
     * from writeHeader and the payload starts at offset 4, so each packet is built and sent before
     * the next one overwrites it.
     */
    byte[] buffer;
    ResourceList deviceList; //local mount devices
    /**
     * Hub id sent in hello and mount requests; -1 until dispatch receives command 7 with param1 1.
     */
    int hubId;
    /**
     * Resource id of the hub named "On board USB devices"; -1 until command 7 reports it, and
     * command 8 only adds devices whose second integer equals it.
     */
    int onBoardId;
    /**
     * Largest data block per packet; with an 8-byte prefix and the 4-byte header a full chunk from
     * writeChunks uses 524 bytes of the buffer.
     */
    static final int MAX_DATA_LEN = 512;


    /**
     * polling is set while the listener keeps answering poll requests with a nonzero flag,
     * lastPollTime holds the last send time in milliseconds, and pollStruct keeps the routing
     * fields that pollIfDue resends.
     */
    boolean polling;
    long lastPollTime;
    VMDataStruct pollStruct;


    /**
     * Has to run before any send or dispatch, since it creates buffer, deviceList and pollStruct;
     * hubId and onBoardId start at -1 until the hub reports them.
     */
    void initialize(KNProductImp impl, JFrame frame, SessionRegistry registry)
    {
        this.frame = frame;
        this.product = impl;
        this.fileCounter = 0;
        this.buffer = new byte[2048];
        this.hubId = -1;
        this.deviceList = new ResourceList();
        this.onBoardId = -1;


        // The drive manager comes from getInstance, so this registry becomes the backend for every
        // caller that uses that instance.
        VirtualDriveManager.getInstance().setBackend(registry);


        this.polling = false;
        this.lastPollTime = 0;
        this.pollStruct = new VMDataStruct();
    }


    /**
     * Stops the repeating poll and shuts the drive manager down; pendingLists, deviceList and
     * hubId keep their values.
     */
    void reset()
    {
        polling = false;
        lastPollTime = 0;


        VirtualDriveManager.getInstance().shutdown(product.frame);
    }


    /* PACKET HEADER
       0  LOW BYTE LEN
       1  HIGH BYTE LEN
       2  tag (0)
       3  signature (7)
    */
    int writeHeader(byte[] h, int length)
    {
        // Two bytes are added because both tag and signature also contribute to the length.
        int plen = length + 2;
        // The length field counts payload plus tag and signature, low byte first; for a 44-byte
        // payload it holds 46 (0x2E, 0x00) and the method returns 48, the full packet size.
        h[0] = (byte)plen;
        h[1] = (byte)(plen >> 8);
        h[2] = (byte)0;
        h[3] = 7;


        // return total bytes from start position to end of packet
        return (length + 4);
    }




    /**
     * Hello payload is 44 bytes: command 0x07, two zero bytes, hubId, a zero timestamp, transfer
     * rate 2 and a 32-byte name field; before hub info arrives hubId is -1 and goes out as 0xFF.
     */
    void sendHello()
    {
        int p, cnt, len;


        p = 4;
        // hello command
        buffer[p++] = (byte)0x07;
        // reserved fields are zero
        buffer[p++] = (byte)0;
        buffer[p++] = (byte)0;
        buffer[p++] = (byte)hubId;


        // timestamp 0
        AppUtils.writeIntBE(buffer, p, 0);
        p += 4;
        // transfer rate 2
        AppUtils.writeIntBE(buffer, p, 2);
        p += 4;
        len = 32;
        // Zero-filling the whole 32-byte field first pads the 11-character name with zeros, so no
        // terminator has to be copied.
        AppUtils.fillBytes(buffer, p, len, 0);
        // copied without null terminator
        String pceName = "Java Client";
        cnt = pceName.length();
        AppUtils.copyStringToBytesAt(pceName, buffer, p, cnt);
        p += len;


        // p is 48 here, so the payload length is 44 and the full packet is 48 bytes.
        len = writeHeader(buffer, p - 4);


        // payload = cmd(1) + reserved(2) + hub_id(1) + time(4) + speed(4) + name(32)
        transmit(buffer, 0, len, true);


    }




    /**
     * Sends a 4-byte payload: 0x0a, the current dongle id, the given command byte and a zero; flag
     * true makes transmit write it directly.
     */
    synchronized void sendByteCommand(byte cmd)
    {
        int p, len;


        p = 4;
        // device data command
        buffer[p++] = (byte)0x0a;


        buffer[p++] = (byte)product.dongleId;
        buffer[p++] = cmd;


        buffer[p++] = 0;


        len = writeHeader(buffer, p - 4);


        transmit(buffer, 0, len, true);
    }


    /**
     * Wraps one data block after the 0x0a, dongle id, 0x08, 0 prefix; callers keep length at or
     * below MAX_DATA_LEN, as sendChunked does, so the packet fits the buffer.
     */
    synchronized void sendData(byte[] data, int offset, int length)
    {
        int p, len1;


        p = 4;
        buffer[p++] = (byte)0x0a;



        buffer[p++] = (byte)product.dongleId;



        buffer[p++] = (byte)0x08;


        buffer[p++] = 0;



        System.arraycopy(data, offset, buffer, p, length);




        // Payload is the 4 prefix bytes plus the data, so 512 data bytes give a 516-byte payload
        // and a 520-byte packet.
        len1 = p - 4 + length;
        len1 = writeHeader(buffer, len1);



        transmit(buffer, 0, len1, true);

    }


    /**
     * Splits data into MAX_DATA_LEN pieces for sendData; for length 1100 it sends 512, 512 and 76
     * bytes, and for length 0 it sends nothing.
     */
    synchronized void sendChunked(byte[] data, int length)
    {
        /* 512 is the maximum size of data*/
        int cnt;
        int i;


        i = 0;
        while (i < length)
        {
            cnt = length - i;
            if (cnt > MAX_DATA_LEN)
            {
                cnt = MAX_DATA_LEN;
            }
            sendData(data, i, cnt);
            i = i + cnt;
        }
    }


    /**
     * When the product's packet queue exists, reports 3 as enabled and flag is false, the packet
     * is wrapped, enqueued under 3 and sent through sendPacket; every other case writes the bytes
     * with writeBytes and returns its result.
     */
    synchronized int transmit(byte[] buf, int pos, int len, boolean flag)
    {
        if ((product != null) && (product.getPacketQueue() != null))
            if (product.getPacketQueue().isEnabled(3) && !flag)
            {
                Packet p = new Packet();
                p.data = buf;
                p.length = len;
                p.offset = pos;


                product.getPacketQueue().enqueue(3, p);


                return product.sendPacket(p);
            }


        AppUtils.doNothing(buf, pos, len);
        return product.writeBytes(buf, pos, len);
    }


    /**
     * Type 2 disks refer to entries of deviceList and get their final id at once; every other disk
     * is mounted through the drive manager and announced with a 0x08 request, and its item keeps a
     * temporary id until dispatch reports the real one. noninteractive becomes each item's notify
     * flag, which later sets the 0x80 bit of the mount list count.
     */
    public synchronized void mountItems(List items, boolean noninteractive)
    {
        int size;
        int i;
        int len;
        boolean ok;
        List localItems;
        List remoteItems;
        VMData disk;
        DeviceItem item;
        int lun;
        boolean haveLocal;
        VirtualDriveManager fav;


        size = items.size();
        ok = true;
        localItems = new ArrayList();
        remoteItems = new ArrayList();
        haveLocal = false;
        item = null;


        fav = VirtualDriveManager.getInstance();


        for (i = 0; i < size; i++)
        {
            disk = (VMData)items.get(i);


            // assign a rolling file id
            disk.fileid = fileCounter & 0xff;
            // Rolls over through the mask: after file id 255 the counter becomes 256 & 0xFF = 0.
            fileCounter++;
            fileCounter = fileCounter & 0xFF;


            // Local device
            if (disk.type == 2)
            {
                item = new DeviceItem();
                item.notify = noninteractive;
                item.mode = disk.mode;
                item.pending = false;


                // disk.index has to be a valid position in deviceList.entries, otherwise get
                // throws.
                ResourceEntry dev = (ResourceEntry)deviceList.entries.get(disk.index);
                // The resource id itself is the item id, with no 0x8000 marker added, so
                // updateItemId treats the item as resolved unless the resource id already has that
                // bit.
                item.id = (dev.resourceId) | 0x0000;
                lun = 0;
                if (dev.isImage())
                    lun = 1;
                else if (dev.isFolder())
                    lun = 2;


                // Plain devices go to localItems, images and folders to remoteItems, which are
                // appended last.
                item.kind = lun;
                if (lun == 0)
                    localItems.add(item);
                else
                    remoteItems.add(item);
            } else
            {
                // Once a mount fails ok stays false, so no later disk is announced and nothing is
                // stored or sent after the loop.
                if (fav.mount(disk) <= 0)
                    ok = false;
                // Set for every disk that is not type 2, mounted or not; it makes the final mount
                // list wait for updateItemId.
                haveLocal = true;


                // data cmd
                int p = 4;
                // Mount request: 0x08, two zero bytes, file id, zero address, hubId, then bytes
                // per sector, sector count and mode through writeIntBE and a zero-terminated name.
                buffer[p++] = (byte)0x08;


                // reserved fields are zero
                buffer[p++] = 0;
                buffer[p++] = 0;


                buffer[p++] = (byte)disk.fileid;


                // address 0
                AppUtils.writeIntBE(buffer, p, 0);
                p += 4;


                // Index of device(vhub)
                AppUtils.writeIntBE(buffer, p, hubId);
                p += 4;


                if (ok)
                {
                    item = new DeviceItem();


                    item.kind = 0;


                    item.notify = noninteractive;


                    // Type 5 disks are sent with 1 byte per sector and listed as image items (kind
                    // 1) in remoteItems.
                    if (disk.type == 5)
                        disk.bps = 1;
                    AppUtils.writeIntBE(buffer, p, disk.bps);
                    p += 4;


                    AppUtils.writeIntBE(buffer, p, disk.sector_count);
                    p += 4;


                    // Drive mode
                    AppUtils.writeIntBE(buffer, p, disk.mode);
                    p += 4;


                    // Drive name
                    String driveName = "Mount Item";
                    len = driveName.length();
                    AppUtils.copyStringToBytesAt(driveName, buffer, p, len);
                    p += len;


                    buffer[p++] = 0;


                    // Bit 0x8000 marks an id still waiting for its real value; file id 5 becomes
                    // 0x8005 until updateItemId sees old id 5.
                    item.id = (disk.fileid | 0x8000);


                    item.mode = disk.mode;


                    if (disk.type == 5)
                    {
                        item.kind = 1;
                        remoteItems.add(item);
                    } else
                        localItems.add(item);


                    // caculate total data length
                    len = p - 4;
                    // Payload is 4 + 4 + 4 + 4 + 4 + 4 + 10 + 1 = 35 bytes, so 39 bytes are sent.
                    len = writeHeader(buffer, len);
                    transmit(buffer, 0, len, false);
                }
            }
        }


        if (ok)
        {
            // store the device in current dongle
            int dg = product.dongleId & 0xff;
            // Keyed by the low byte of the dongle id; put replaces any list already stored for
            // that dongle. The list object is stored before remote items are appended to it, so
            // the stored list holds them as well.
            pendingLists.put(new Integer(dg), localItems);


            // append the image and folder items after the others
            boolean hasImage = false;
            if (remoteItems.size() > 0)
            {
                hasImage = true;
                for (int n = 0; n < remoteItems.size(); n++)
                    localItems.add(remoteItems.get(n));


            }
            // When only type 2 disks were given every id is final and the list goes out now;
            // otherwise updateItemId sends it once the last temporary id is replaced.
            if (!haveLocal)
            {
                // no item waits for a file id, send the list now
                sendMountList(dg, (byte)(hasImage ? 1 : 0), localItems, noninteractive);
            }
        }
    }


    /**
     * Mount list payload: 0x05, dongle, hasRemote, a count byte, then id and mode as two integers
     * per item, in list order.
     */
    void sendMountList(int dson, byte hasRemote, List items, boolean autoload)
    {
        int size = items.size();
        int remote = hasRemote != 0 ? 1 : 0;
        int p = 4;
        // With hasRemote set the count byte is one less than the number of entries, while the loop
        // still writes all of them: 3 items give count 2 and 3 entries.
        if (remote != 0)
            size--;
        DeviceItem item;


        // mount data
        buffer[p++] = (byte)0x05;
        // target dongle
        buffer[p++] = (byte)dson;
        buffer[p++] = hasRemote;


        // autoload sets bit 0x80 of the count byte, so 2 items sent with autoload give 0x82.
        if (autoload)
            buffer[p++] = (byte)(0x80 | size);
        else
            buffer[p++] = (byte)size;


        // prepare parameters for list items
        for (int i = 0; i < (size + remote); i++)
        {
            item = (DeviceItem)items.get(i);
            AppUtils.writeIntBE(buffer, p, item.id);
            p += 4;
            AppUtils.writeIntBE(buffer, p, item.mode);
            p += 4;


        }


        // Payload is 4 bytes plus 8 per entry, so 3 entries give 28 bytes and a 32-byte packet.
        int len = p - 4;
        len = writeHeader(buffer, len);


        transmit(buffer, 0, len, false);
    }


    /**
     * Called when dispatch reports that temporary file id oldID now has the real id newID. Every
     * pending list is scanned; a matching marked item takes newID, the drive manager is told of
     * the change and the item stops pending, and each list with no marked item still pending is
     * sent as a mount list.
     */
    private synchronized void updateItemId(int dongleId, byte id, int oldID, int newID)
    {
        int i;
        int size;
        List items;


        boolean ready;
        boolean autoload = false;
        Iterator it;
        Map.Entry entry;
        int fileid;
        boolean remote;
        DeviceItem item;


        it = pendingLists.entrySet().iterator();
        while (it.hasNext())
        {
            entry = (Map.Entry)it.next();


            items = (List)entry.getValue();


            if (items == null)
                continue;


            size = items.size();
            ready = true;
            remote = false;
            autoload = false;
            for (i = 0; i < size; i++)
            {
                item = (DeviceItem)items.get(i);
                fileid = item.id;
                // Each item overwrites autoload and can set remote, so the list is sent with the
                // last item's notify flag and with hasRemote set if any item is an image or
                // folder.
                autoload = item.notify;
                if (item.kind != 0)
                    remote = true;


                // the item still waits for its file id
                if ((fileid & 0x8000) != 0)
                {
                    // Only the bits other than 0x8000 are compared with oldID, which dispatch
                    // takes from the low byte of param3: 0x8005 matches oldID 5.
                    if ((fileid & ~0x8000) == oldID)
                    {
                        item.id = newID;
                        VirtualDriveManager.getInstance().changeFileId(oldID, newID);
                        item.pending = false;
                    }


                    // A marked item that did not match keeps its list waiting.
                    if (item.pending)
                        ready = false;
                }
            }


            // The key stored by mountItems gives the target dongle.
            if (ready)
                sendMountList(((Integer)entry.getKey()).intValue(), (byte)(remote != false ? 1 : 0), items, autoload);
        }


    }


    /**
     * Close payload is 0x06, the current dongle id and two zero bytes: 8 bytes in all.
     */
    void sendClose()
    {
        int p, len;


        p = 4;
        // data cmd
        buffer[p++] = (byte)0x06;
        // dongle
        buffer[p++] = (byte)product.dongleId;


        buffer[p++] = (byte)0;
        buffer[p++] = (byte)0;


        len = p - 4;
        len = writeHeader(buffer, len);


        transmit(buffer, 0, len, false);
    }


    // Remove in current dongle
    void removeDongleItems(VMDataStruct user)
    {
        List items;
        int i;
        int dongleId;
        DeviceItem item;


        if (pendingLists.size() > 0)
        {
            // Same low-byte key that mountItems used; dispatch copies param1 into user.dongle
            // before calling.
            dongleId = (user.dongle & 0xFF);
            items = (List)pendingLists.get(new Integer(dongleId));


            if (items != null)
            {
                int len = items.size();
                for (i = 0; i < len; i++)
                {
                    item = (DeviceItem)items.get(i);
                    VirtualDriveManager.getInstance().release(frame, item.id);
                }
                // Every item of that dongle is released through the drive manager before the list
                // is dropped.
                pendingLists.remove(new Integer(dongleId));


            }
        }
    }


    /**
     * Releases and removes the first item, in pendingLists order, whose id equals handle, then
     * returns; only one item is removed even if several share the id.
     */
    void removeItem(int handle)
    {
        int i, len;
        List items;
        boolean removed;
        Iterator it;
        DeviceItem item;
        Map.Entry entry;


        it = pendingLists.entrySet().iterator();
        while (it.hasNext())
        {
            entry = (Map.Entry)it.next();


            items = (List)entry.getValue();


            if (items == null)
                continue;


            removed = false;
            len = items.size();
            for (i = 0; i < len; i++)
            {
                item = (DeviceItem)items.get(i);
                if (handle == item.id)
                {
                    VirtualDriveManager.getInstance().release(frame, item.id);
                    items.remove(i);
                    removed = true;
                    break;
                }
            }


            // A list that becomes empty is dropped from pendingLists.
            if (items.isEmpty())
                pendingLists.remove(entry.getKey());


            if (removed)
                return;
        }


    }


    // ============= record interface/protocol =============


    protected void handleRead(VMDataStruct vmData)
    {
        VMDataStruct readData;


        // Read request goes to the listener as code 3 with did set to the resource id; a non-null
        // reply carries the sector data that writeChunks sends back.
        vmData.did = vmData.resourceid;
        readData = product.listener.readFrame(product.mode, 3, vmData);


        if (readData != null)
        {
            readData.trace();
            writeChunks(readData);
        }
    }


    void handleWrite(VMDataStruct vmData)
    {
        // Write request, listener code 4; nothing is sent back from here.
        vmData.did = vmData.resourceid;
        product.listener.readFrame(product.mode, 4, vmData);
    }


    void handleErase(VMDataStruct vmData)
    {
        // Erase request, listener code 5.
        vmData.did = vmData.resourceid;
        product.listener.readFrame(product.mode, 5, vmData);
    }


    /**
     * Sends vmData.len bytes from vmData.buf, starting at startpos, as 0x02 packets of at most
     * MAX_DATA_LEN data bytes, each with the three params and the resource id before the data.
     */
    protected synchronized void writeChunks(VMDataStruct vmData)
    {
        int i, j, k;
        int length;
        int amount;
        int count;


        length = vmData.len;


        // Chunk count is len / 512 rounded up: 1300 gives 2 plus 1 for the remainder, so 3 chunks.
        j = length / MAX_DATA_LEN;


        if ((length % MAX_DATA_LEN) > 0)
            j = j + 1;


        for (i = 0; i < j; i++)
        {
            // The last chunk takes what is left: for 1300 bytes the third one carries 1300 - 1024
            // = 276.
            amount = ((i + 1) * MAX_DATA_LEN) > length ?
                    (length - i * MAX_DATA_LEN) :
                    MAX_DATA_LEN;


            k = 4;
            // constuct the payload first
            buffer[k++] = (byte)0x02;
            buffer[k++] = vmData.param1;
            buffer[k++] = vmData.param2;
            buffer[k++] = vmData.param3;


            AppUtils.writeIntBE(buffer, k, vmData.resourceid);
            k += 4;


            // Chunk i starts i * 512 bytes after startpos; the 8 bytes before it make the payload
            // 8 + amount.
            System.arraycopy(vmData.buf, vmData.startpos + i * MAX_DATA_LEN, buffer, k, amount);
            k = k + amount;


            // Get total data length.
            count = k - 4;


            // Fill packet header
            count = writeHeader(buffer, count);


            transmit(buffer, 0, count, false);
        }


    }


    /**
     * Passes a poll request to the listener as code 7 and sends the answer as an 0x0b packet. A
     * new request from dispatch has its flag cleared first so only the listener can set it;
     * pollIfDue passes pollStruct itself, whose flag stays as stored.
     */
    private synchronized void sendPoll(VMDataStruct data)
    {
        int p;


        if (data != pollStruct)
            data.polling_flag = 0;


        product.listener.readFrame(product.mode, 7, data);


        // A nonzero flag on a new request starts the timed poll and copies its routing fields into
        // pollStruct; a zero flag, from either caller, stops it.
        if (data.polling_flag != 0)
        {
            // remember the request for later polls
            if (data != pollStruct)
            {
                polling = true;


                lastPollTime = System.currentTimeMillis();


                pollStruct.param1 = data.param1;
                pollStruct.param2 = data.param2;
                pollStruct.param3 = data.param3;
                pollStruct.resourceid = data.resourceid;


                pollStruct.token = data.token;
                pollStruct.usb_addr = data.usb_addr;
                pollStruct.usb_epn = data.usb_epn;
                pollStruct.res = data.res;


                pollStruct.polling_flag = 1;
            }
        } else
            polling = false;


        // negative length: nothing to send
        if (data.len < 0)
            return;


        // Poll reply layout: 0x0b, the three params, resource id, token, USB address, endpoint,
        // res, then len bytes from outbuf, so 12 + len payload bytes.
        p = 4;


        // data cmd
        buffer[p++] = (byte)0x0b;


        buffer[p++] = data.param1;
        buffer[p++] = data.param2;
        buffer[p++] = data.param3;


        AppUtils.writeIntBE(buffer, p, data.resourceid);
        p += 4;


        buffer[p++] = data.token;


        buffer[p++] = data.usb_addr;
        buffer[p++] = data.usb_epn;


        buffer[p++] = data.res;


        // A zero length sends only the 12-byte prefix.
        if (data.len > 0)
        {
            System.arraycopy(data.outbuf, data.startpos, buffer, p, data.len);
            p += data.len;
        }


        p = p - 4;
        p = writeHeader(buffer, p);


        AppUtils.doNothing(buffer, 0, p);


        transmit(buffer, 0, p, false);
    }


    /**
     * Fixed fields after the params are read from vmData.buf at startpos, which advances past each
     * one so the handlers see only what follows; commands without a case are ignored.
     */
    void dispatch(VMDataStruct vmData)
    {
        String pceName;
        int resourceId;
        int sectorId;
        int sectorCount;




        switch (vmData.cmd)
        {
            case 3:       // sector write
                // Sector write: param1 is the dongle, then resource id, first sector and sector
                // count as 4-byte integers, 12 bytes in all.
                vmData.dongle = vmData.param1;
                // resource id


                resourceId = AppUtils.readIntBE(vmData.buf, vmData.startpos);
                vmData.resourceid = resourceId;
                vmData.startpos += 4;


                sectorId = AppUtils.readIntBE(vmData.buf, vmData.startpos);
                vmData.sector_id = sectorId;
                vmData.startpos += 4;


                sectorCount = AppUtils.readIntBE(vmData.buf, vmData.startpos);
                vmData.sector_count = sectorCount;
                vmData.startpos += 4;


                vmData.trace();
                handleWrite(vmData);
                break;
            case 1:    // sector read
                // Sector read uses the same 12-byte layout as the write case.
                vmData.dongle = vmData.param1;


                // resource id
                resourceId = AppUtils.readIntBE(vmData.buf, vmData.startpos);
                vmData.resourceid = resourceId;
                vmData.did = vmData.resourceid;
                vmData.startpos += 4;


                sectorId = AppUtils.readIntBE(vmData.buf, vmData.startpos);
                vmData.sector_id = sectorId;
                vmData.startpos += 4;


                sectorCount = AppUtils.readIntBE(vmData.buf, vmData.startpos);
                vmData.sector_count = sectorCount;
                vmData.startpos += 4;


                vmData.trace();
                handleRead(vmData);
                break;
            case 4:     // erase
                vmData.dongle = vmData.param1;
                resourceId = AppUtils.readIntBE(vmData.buf, vmData.startpos);
                vmData.resourceid = resourceId;
                vmData.startpos += 4;


                // len drops by the 4 bytes of the resource id so it covers only the bytes after
                // it.
                vmData.len -= 4;


                vmData.trace();
                handleErase(vmData);
                break;
            case 6:
                // Dongle closed: every item mounted for it is released.
                vmData.dongle = vmData.param1;
                removeDongleItems(vmData);
                break;


            // Hub info: two integers, then for param1 2 a zero-terminated name in the remaining
            // len bytes; param1 1 gives the hub id, and of the named hubs only "On board USB
            // devices", compared ignoring case, is recorded.
            case 7:
                // hub info
                resourceId = AppUtils.readIntBE(vmData.buf, vmData.startpos);
                vmData.startpos += 4;


                vmData.len -= 4;


                sectorId = AppUtils.readIntBE(vmData.buf, vmData.startpos);
                vmData.startpos += 4;


                vmData.len -= 4;


                if (vmData.param1 == 1)
                {
                    hubId = resourceId;
                } else if (vmData.param1 == 2)
                {
                    // disk device
                    pceName = AppUtils.bytesToCStringNullTerminated(vmData.buf,
                            vmData.startpos,
                            vmData.len);


                    if (pceName.equalsIgnoreCase("On board USB devices"))
                    {
                        onBoardId = resourceId;
                        this.deviceList.name = pceName;
                    }
                }
                break;


            // Device parameters: resource id and a second integer, then fields chosen by param1.
            case 8:
                //device parameters
                resourceId = AppUtils.readIntBE(vmData.buf, vmData.startpos);
                vmData.startpos += 4;


                vmData.len -= 4;


                sectorId = AppUtils.readIntBE(vmData.buf, vmData.startpos);
                vmData.startpos += 4;


                vmData.len -= 4;


                // param1 2 adds a device only when the second integer equals onBoardId: sector
                // size, sector count and flags as integers, then its zero-terminated name.
                if (vmData.param1 == 2 && (sectorId == onBoardId))
                {
                    ResourceEntry device = new ResourceEntry();


                    device.resourceId = resourceId;
                    device.sectorSize = AppUtils.readIntBE(vmData.buf, vmData.startpos);


                    vmData.startpos += 4;
                    vmData.len -= 4;


                    device.sectorCount = AppUtils.readIntBE(vmData.buf, vmData.startpos);


                    vmData.startpos += 4;
                    vmData.len -= 4;


                    device.flags = AppUtils.readIntBE(vmData.buf, vmData.startpos);
                    vmData.startpos += 4;


                    vmData.len -= 4;


                    pceName = AppUtils.bytesToCStringNullTerminated(vmData.buf,
                            vmData.startpos,
                            vmData.len);
                    device.name = pceName;


                    deviceList.put(device);


                    StringBuilder sb = new StringBuilder();
                    sb.append("Add local device: ").
                            append(device);
                    AppContext.getInstance().getLogger().log(sb.toString());
                } else if (vmData.param1 == 3)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Remove local device: ").append(resourceId);
                    AppContext.getInstance().getLogger().log(sb.toString());
                    deviceList.removeById(resourceId);
                } else if (vmData.param1 == 1)
                {
                    // Device handle
                    int handle = vmData.param3 & 0xFF;
                    // The low byte of param3 is the temporary file id from mountItems and
                    // resourceId its replacement: param3 5 with resourceId 0x1234 turns item
                    // 0x8005 into 0x1234.
                    this.updateItemId(vmData.dongle, vmData.param2, handle, resourceId);
                } else if (vmData.param1 == 4)
                {
                    // param1 4 marks a known device read-only and ignores unknown ids; param1 5
                    // drops the mounted item with that id.
                    ResourceEntry found = deviceList.findById(resourceId);
                    if (found != null)
                        found.setReadOnly();
                } else if (vmData.param1 == 5)
                    removeItem(resourceId);
                break;
            // Handle message: resource id, then token, USB address, endpoint and res as single
            // bytes; len drops by 8 in step with the bytes read before sendPoll runs.
            case 11:  // handle message
                // rid
                resourceId = AppUtils.readIntBE(vmData.buf, vmData.startpos);
                vmData.resourceid = resourceId;
                vmData.startpos += 4;


                vmData.len -= 4;


                // token
                vmData.token = vmData.buf[vmData.startpos];
                vmData.startpos++;


                // device_address
                vmData.usb_addr = vmData.buf[vmData.startpos];
                vmData.startpos++;


                // device_endpoint
                vmData.usb_epn = vmData.buf[vmData.startpos];
                vmData.startpos++;


                vmData.res = vmData.buf[vmData.startpos];
                vmData.startpos++;


                vmData.len -= 4;


                sendPoll(vmData);
                break;
        }


    }


    // Timer poll task
    void pollIfDue()
    {
        // Timer entry: does nothing unless a poll is active and at least 200 ms have passed since
        // the last send.
        if (!polling)
            return;


        long now;
        now = System.currentTimeMillis();


        // With lastPollTime 1000, a call at 1150 returns and one at 1210 resends pollStruct.
        if ((now - lastPollTime) < 200)
            return;


        sendPoll(pollStruct);
        // The time is taken after the send, so the next poll waits 200 ms from when this one
        // finished.
        lastPollTime = System.currentTimeMillis();
    }


}
