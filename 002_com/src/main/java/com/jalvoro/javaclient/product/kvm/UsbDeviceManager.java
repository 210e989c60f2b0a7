/*
 * Carries virtual media and USB redirection traffic over the product connection. Outgoing commands
 * are built in the shared commandBuffer from offset 4, given a four-byte header by
 * writeFrameHeader, and sent through transmit, which either writes them directly or queues them on
 * packet channel 3. Incoming commands enter dispatch, which parses their fields and routes them to
 * handlers. These mount or unmount items, track local devices in deviceList, or ask the product
 * listener to serve requests with codes 3, 4, 5 and 7. Mounted items are kept per dongle in
 * mountedByPort, and pollIfDue repeats the last polling request at most every 200 ms. init must
 * run first because it allocates the buffer and the device list.
 */
package com.jalvoro.javaclient.product.kvm;

import com.jalvoro.javaclient.VMData;
import com.jalvoro.javaclient.VMDataStruct;
import com.jalvoro.javaclient.ClientUtils;
import com.jalvoro.javaclient.OutgoingPacket;
import com.jalvoro.javaclient.SessionRegistry;
import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.ExtraDevice;
import com.jalvoro.javaclient.DeviceList;
import com.jalvoro.javaclient.DeviceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;

public class UsbDeviceManager {
    JFrame frame;
    /**
     * Mounted items per dongle id masked to 0-255; insertion order sets the order in which remap
     * and unmount walk the ports.
     */
    Map mountedByPort = new LinkedHashMap();
    /**
     * Scratch buffer reused by every send: bytes 0-3 hold the header, and each builder writes from
     * offset 4, overwriting the previous message.
     */
    byte[] commandBuffer;
    /**
     * Id of the hub named "On board USB devices", -1 until dispatch sees it; device events under
     * it add local devices.
     */
    int onboardHubId;
    /**
     * Set while the listener keeps a poll open; pollIfDue replays it once 200 ms have passed since
     * lastPollTime.
     */
    boolean pollingActive;
    long lastPollTime;
    /**
     * Root hub id from dispatch command 7, -1 until then; it is sent in hello and mount requests.
     */
    int rootHubId;
    /**
     * Rolling file id, 0-255, given to each item passed to mountItems.
     */
    int fileCounter;
    DeviceList deviceList;
    /**
     * Copy of the routing fields of the last polling request, replayed by pollIfDue.
     */
    VMDataStruct pollStruct;
    KNProductImp product;

    /**
     * Must run first: it allocates the 2048-byte buffer and the device list, sets both hub ids to
     * -1, and stops polling.
     */
    void init(KNProductImp product, JFrame frame, SessionRegistry sessionRegistry) {
        this.frame = frame;
        this.product = product;
        this.fileCounter = 0;
        this.commandBuffer = new byte[2048];
        this.rootHubId = -1;
        this.deviceList = new DeviceList();
        this.onboardHubId = -1;
        DeviceManager.getInstance().attach(sessionRegistry);
        this.pollingActive = false;
        this.lastPollTime = 0L;
        this.pollStruct = new VMDataStruct();
    }

    /**
     * Stops polling and reattaches the DeviceManager singleton to the product's frame.
     */
    void reset() {
        this.pollingActive = false;
        this.lastPollTime = 0L;
        final DeviceManager instance = DeviceManager.getInstance();
        instance.attach(this.product.frame);
    }

    /**
     * Writes payload + 2 as a little-endian length in bytes 0-1, then 0 and 7, and returns the
     * full frame size. For example, a 4-byte payload gives length bytes 6, 0 and returns 8.
     */
    int writeFrameHeader(byte[] array, int payloadLength) {
        array[0] = (byte)(payloadLength + 2);
        array[1] = (byte)(payloadLength + 2 >> 8);
        array[2] = 0;
        array[3] = 7;
        return payloadLength + 4;
    }

    /**
     * Sends type 7 with the root hub's low byte, the ints 0 and 2, and a 32-byte name field. The
     * field is zero-filled first, so the name is padded with zeros. The payload is 44 bytes, so 48
     * go out.
     */
    void sendHello() {
        int pos = 4;
        this.commandBuffer[pos++] = 7;
        this.commandBuffer[pos++] = 0;
        this.commandBuffer[pos++] = 0;
        this.commandBuffer[pos++] = (byte)this.rootHubId;
        ClientUtils.writeInt32BE(this.commandBuffer, pos, 0);
        pos += 4;
        ClientUtils.writeInt32BE(this.commandBuffer, pos, 2);
        pos += 4;
        ClientUtils.fillBytes(this.commandBuffer, pos, 32, 0);
        final String value = "Java Client";
        ClientUtils.copyStringToBytes(value, this.commandBuffer, pos, value.length());
        pos += 32;
        final int length = this.writeFrameHeader(this.commandBuffer, pos - 4);
        this.transmit(this.commandBuffer, 0, length, true);
    }

    /**
     * Sends a 4-byte type 10 message for the product's dongle, carrying one command byte.
     */
    void sendHubCommand(byte command) {
        int pos = 4;
        this.commandBuffer[pos++] = 10;
        this.commandBuffer[pos++] = (byte)this.product.dongleId;
        this.commandBuffer[pos++] = command;
        this.commandBuffer[pos++] = 0;
        final int length = this.writeFrameHeader(this.commandBuffer, pos - 4);
        this.transmit(this.commandBuffer, 0, length, true);
    }

    /**
     * Uses the same type 10 header with command 8, followed by length bytes of data; the frame is
     * length + 8 bytes.
     */
    void sendChunk(byte[] src, int offset, int length) {
        int pos = 4;
        this.commandBuffer[pos++] = 10;
        this.commandBuffer[pos++] = (byte)this.product.dongleId;
        this.commandBuffer[pos++] = 8;
        this.commandBuffer[pos++] = 0;
        System.arraycopy(src, offset, this.commandBuffer, pos, length);
        final int frameLength = this.writeFrameHeader(this.commandBuffer, pos - 4 + length);
        this.transmit(this.commandBuffer, 0, frameLength, true);
    }

    /**
     * Splits the data into chunks of up to 512 bytes. For example, 1100 bytes go as 512, 512 and
     * 76, and a length of 0 sends nothing.
     */
    synchronized void sendData(byte[] array, int length) {
        final int maxChunk = 512;
        int chunk;
        for (int offset = 0; offset < length; offset += chunk) {
            chunk = Math.min(length - offset, maxChunk);
            this.sendChunk(array, offset, chunk);
        }
    }

    /**
     * Writes at once when direct is set or channel 3 of the packet queue is off. Otherwise it
     * wraps the bytes in a packet, adds it to channel 3, and returns the result of
     * product.sendPacket. Returns 0 when there is no product.
     */
    synchronized int transmit(byte[] array, int offset, int length, boolean direct) {
        if (this.product == null) {
            return 0;
        }
        if (!this.product.getPacketQueue().isEnabled(3) || direct) {
            return this.product.writeBytes(array, offset, length);
        }
        final OutgoingPacket packet = new OutgoingPacket();
        packet.data = array;
        packet.length = length;
        packet.offset = offset;
        this.product.getPacketQueue().add(3, packet);
        return this.product.sendPacket(packet);
    }

    /**
     * Gives each item a rolling file id and builds its MountItem. Local devices (type 2) come from
     * deviceList and need no request; other items are mounted through DeviceManager and announced
     * with a type 8 request that carries a provisional id. If every mount succeeds, the items are
     * stored under the dongle id, with extras after primaries.
     */
    public synchronized void mountItems(final List list, final boolean writable) {
        int count = list.size();
        // Drops to 0 on the first failed mount and stays there, so later items get no request or
        // MountItem and nothing is stored.
        int mounted = 1;
        final List<MountItem> primaryItems = new ArrayList<>();

        // Set once any non-local item is tried; the mount list then waits for remapDeviceIds
        // instead of going out here.
        int sentRequest = 0;

        List<MountItem> extraItems = new ArrayList<>();

        final DeviceManager instance = DeviceManager.getInstance();
        for (int j = 0; j < count; ++j) {
            final VMData vmData = (VMData)list.get(j);
            vmData.fileid = (this.fileCounter & 0xFF);
            this.fileCounter++;
            this.fileCounter &= 0xFF;
            // For a local device the type is 1 for HID, 2 for storage, and 0 otherwise; only type
            // 0 counts as a primary item.
            if (vmData.type == 2) {
                final MountItem item = new MountItem();
                item.writable = writable;
                item.mode = vmData.mode;
                item.needsSync = false;
                final ExtraDevice extraDevice = (ExtraDevice)this.deviceList.devices.get(vmData.index);
                item.fileId = extraDevice.id;
                int type = 0;
                if (extraDevice.isHid()) {
                    type = 1;
                }
                else if (extraDevice.isStorage()) {
                    type = 2;
                }
                item.type = type;
                if (type == 0) {
                    primaryItems.add(item);
                }
                else {
                    extraItems.add(item);
                }
            }
            else {
                if (instance.mount(vmData) <= 0) {
                    mounted = 0;
                }
                sentRequest = 1;
                // Request layout: 8, 0, 0, file id, int 0, root hub id, then bps, sector count,
                // mode, the name and a NUL.
                int pos = 4;
                this.commandBuffer[pos++] = 8;
                this.commandBuffer[pos++] = 0;
                this.commandBuffer[pos++] = 0;
                this.commandBuffer[pos++] = (byte)vmData.fileid;
                ClientUtils.writeInt32BE(this.commandBuffer, pos, 0);
                pos += 4;
                ClientUtils.writeInt32BE(this.commandBuffer, pos, this.rootHubId);
                pos += 4;
                if (mounted != 0) {
                    final MountItem item = new MountItem();
                    item.type = 0;
                    item.writable = writable;
                    // Type 5 items are sent with bps 1 and stored as type 1 extras.
                    if (vmData.type == 5) {
                        vmData.bps = 1;
                    }
                    ClientUtils.writeInt32BE(this.commandBuffer, pos, vmData.bps);
                    pos += 4;
                    ClientUtils.writeInt32BE(this.commandBuffer, pos, vmData.sector_count);
                    pos += 4;
                    final String value = "Mount Item";
                    ClientUtils.writeInt32BE(this.commandBuffer, pos, vmData.mode);
                    pos += 4;
                    ClientUtils.copyStringToBytes(value, this.commandBuffer, pos, value.length());
                    pos += value.length();
                    this.commandBuffer[pos++] = 0;
                    // Provisional id, flagged with 0x8000 until the device reports the real one
                    item.fileId = (vmData.fileid | 0x8000);
                    item.mode = vmData.mode;
                    if (vmData.type == 5) {
                        item.type = 1;
                        extraItems.add(item);
                    }
                    else {
                        primaryItems.add(item);
                    }
                    final int length = this.writeFrameHeader(this.commandBuffer, pos - 4);
                    this.transmit(this.commandBuffer, 0, length, false);
                }
            }
        }

        if (mounted != 0) {
            final int key = this.product.dongleId & 0xFF;
            // The same list object is stored, so the extras appended next become part of the
            // stored entry.
            this.mountedByPort.put(new Integer(key), primaryItems);
            int hasExtra = 0;
            if (extraItems.size() > 0) {
                hasExtra = 1;
                for (int k = 0; k < extraItems.size(); ++k) {
                    primaryItems.add(extraItems.get(k));
                }
            }
            // Only local devices were given, so their ids are final and the list can go out now.
            if (sentRequest == 0) {
                this.sendMountList(key, (byte)hasExtra, primaryItems, writable);
            }
        }
    }

    /**
     * Sends type 5: port, the hasExtra flag, a count byte with bit 0x80 when writable, then an int
     * file id and mode per item. The count byte is the list size minus hasExtra, yet every item is
     * written. For example, three items with an extra give count 2 (0x82 if writable) and 24 bytes
     * of entries.
     */
    void sendMountList(int port, final byte hasExtra, final List list, final boolean writable) {
        int size = list.size();
        int extraCount = 0;
        if (hasExtra != 0) {
            --size;
            extraCount = 1;
        }
        int pos = 4;
        this.commandBuffer[pos++] = 5;
        this.commandBuffer[pos++] = (byte)port;
        this.commandBuffer[pos++] = hasExtra;
        if (writable) {
            this.commandBuffer[pos++] = (byte)(size | 0x80);
        }
        else {
            this.commandBuffer[pos++] = (byte)size;
        }
        for (int i = 0; i < size + extraCount; ++i) {
            final MountItem obj = (MountItem)list.get(i);
            ClientUtils.writeInt32BE(this.commandBuffer, pos, obj.fileId);
            pos += 4;
            ClientUtils.writeInt32BE(this.commandBuffer, pos, obj.mode);
            pos += 4;
        }
        final int length = this.writeFrameHeader(this.commandBuffer, pos - 4);
        this.transmit(this.commandBuffer, 0, length, false);
    }

    /**
     * When the device confirms an id, each provisional item whose id matches oldId takes newId,
     * DeviceManager is told, and the item is marked synced. Any port whose list has no provisional
     * item still waiting is sent again, with the last item's writable flag and with hasExtra set
     * if any item is not type 0.
     */
    private synchronized void remapDeviceIds(final int port, final byte flags, final int oldId, final int newId) {
        for (Map.Entry entry : (Set<Map.Entry>) this.mountedByPort.entrySet()) {
            final List items = (List) entry.getValue();
            if (items == null) {
                continue;
            }
            final int size = items.size();
            int allSynced = 1;
            boolean writable = false;
            int hasExtra = 0;
            for (int i = 0; i < size; ++i) {
                final MountItem obj = (MountItem) items.get(i);
                final int fileId = obj.fileId;
                writable = obj.writable;
                if (obj.type != 0) {
                    hasExtra = 1;
                }
                if ((fileId & 0x8000) != 0) {
                    // For example, fileId 0x8003 with oldId 3 becomes newId.
                    if ((fileId & ~0x8000) == oldId) {
                        obj.fileId = newId;
                        DeviceManager.getInstance().remapFileId(oldId, newId);
                        obj.needsSync = false;
                    }
                    if (obj.needsSync) {
                        allSynced = 0;
                    }
                }
            }
            if (allSynced != 0) {
                this.sendMountList(((Integer) entry.getKey()).intValue(), (byte)hasExtra, items, writable);
            }
        }
    }

    /**
     * Sends type 6 for the dongle and marks every known local device inactive.
     */
    void refreshDevices() {
        int pos = 4;
        this.commandBuffer[pos++] = 6;
        this.commandBuffer[pos++] = (byte)this.product.dongleId;
        this.commandBuffer[pos++] = 0;
        this.commandBuffer[pos++] = 0;
        final int length = this.writeFrameHeader(this.commandBuffer, pos - 4);
        this.transmit(this.commandBuffer, 0, length, false);
        if (this.deviceList != null) {
            for (int size = this.deviceList.devices.size(), i = 0; i < size; ++i) {
                ((ExtraDevice)this.deviceList.devices.get(i)).setActive(false);
            }
        }
    }

    /**
     * Unmounts each stored item of the dongle through DeviceManager, then removes that dongle's
     * entry.
     */
    void unmountDongle(final VMDataStruct vmDataStruct) {
        if (this.mountedByPort.size() > 0) {
            final int dongle = vmDataStruct.dongle;
            final Integer key = new Integer(dongle & 0xFF);
            final List list = (List)this.mountedByPort.get(key);
            if (list != null) {
                for (int size = list.size(), j = 0; j < size; ++j) {
                    final MountItem obj = (MountItem)list.get(j);
                    final DeviceManager instance = DeviceManager.getInstance();
                    instance.unmount(this.frame, obj.fileId);
                }
                this.mountedByPort.remove(key);
            }
        }
    }

    /**
     * Unmounts and removes the first item with this id, and drops the port's entry if its list is
     * now empty. It stops after the first match, so one item at most is removed per call.
     */
    void unmountFile(final int fileId) {
        for (Map.Entry entry : (Set<Map.Entry>) this.mountedByPort.entrySet()) {
            final List list = (List) entry.getValue();
            if (list != null) {
                int found = 0;
                for (int size = list.size(), i = 0; i < size; ++i) {
                    final MountItem mountItem = (MountItem)list.get(i);
                    if (fileId == mountItem.fileId) {
                        final DeviceManager instance = DeviceManager.getInstance();
                        instance.unmount(this.frame, mountItem.fileId);
                        list.remove(i);
                        found = 1;
                        break;
                    }
                }
                if (list.isEmpty()) {
                    this.mountedByPort.remove(entry.getKey());
                }
                if (found != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Copies resourceid into did and passes the request to the listener with code 3; a non-null
     * reply is sent back as data frames.
     */
    protected void handleOpen(final VMDataStruct vmDataStruct) {
        vmDataStruct.did = vmDataStruct.resourceid;
        final VMDataStruct reply = this.product.listener.onUsbRequest(this.product.productId, 3, vmDataStruct);
        if (reply != null) {
            reply.trace();
            this.sendReadData(reply);
        }
    }

    /**
     * Passed to the listener with code 4; no reply is sent.
     */
    void handleWrite(final VMDataStruct vmDataStruct) {
        vmDataStruct.did = vmDataStruct.resourceid;
        this.product.listener.onUsbRequest(this.product.productId, 4, vmDataStruct);
    }

    /**
     * Passed to the listener with code 5; no reply is sent.
     */
    void handleClose(final VMDataStruct vmDataStruct) {
        vmDataStruct.did = vmDataStruct.resourceid;
        this.product.listener.onUsbRequest(this.product.productId, 5, vmDataStruct);
    }

    /**
     * Sends len bytes from buf at startpos as type 2 frames of up to 512 data bytes, each carrying
     * the three params and resourceid. For example, len 1300 gives two full chunks plus 276 bytes,
     * so 3 frames; len 0 sends none.
     */
    protected synchronized void sendReadData(final VMDataStruct vmDataStruct) {
        final int len = vmDataStruct.len;
        int chunkSize = 512;
        int chunkCount = len / chunkSize;
        if (len % chunkSize > 0) {
            ++chunkCount;
        }
        for (int i = 0; i < chunkCount; ++i) {
            int count;
            if ((i + 1) * chunkSize > len) {
                count = len - i * chunkSize;
            }
            else {
                count = 512;
            }
            int pos = 4;
            this.commandBuffer[pos++] = 2;
            this.commandBuffer[pos++] = vmDataStruct.param1;
            this.commandBuffer[pos++] = vmDataStruct.param2;
            this.commandBuffer[pos++] = vmDataStruct.param3;
            ClientUtils.writeInt32BE(this.commandBuffer, pos, vmDataStruct.resourceid);
            pos += 4;
            System.arraycopy(vmDataStruct.buf, vmDataStruct.startpos + i * 512, this.commandBuffer, pos, count);
            final int length = this.writeFrameHeader(this.commandBuffer, pos + count - 4);
            this.transmit(this.commandBuffer, 0, length, false);
        }
    }

    /**
     * A fresh request has polling_flag cleared, so only the listener, called with code 7, can keep
     * polling on. When it does, the routing fields are copied into pollStruct and polling starts,
     * while a zero flag stops it. Unless len is negative, a type 11 frame echoes the params,
     * resourceid and four USB bytes, followed by len bytes from outbuf.
     */
    private synchronized void sendPoll(VMDataStruct vmDataStruct) {
        if (vmDataStruct != this.pollStruct) {
            vmDataStruct.polling_flag = 0;
        }
        this.product.listener.onUsbRequest(this.product.productId, 7, vmDataStruct);
        if (vmDataStruct.polling_flag != 0) {
            // Keep a copy so the request can be repeated by pollIfDue()
            if (vmDataStruct != this.pollStruct) {
                this.pollingActive = true;
                this.lastPollTime = System.currentTimeMillis();
                this.pollStruct.param1 = vmDataStruct.param1;
                this.pollStruct.param2 = vmDataStruct.param2;
                this.pollStruct.param3 = vmDataStruct.param3;
                this.pollStruct.resourceid = vmDataStruct.resourceid;
                this.pollStruct.token = vmDataStruct.token;
                this.pollStruct.usb_addr = vmDataStruct.usb_addr;
                this.pollStruct.usb_epn = vmDataStruct.usb_epn;
                this.pollStruct.res = vmDataStruct.res;
                this.pollStruct.polling_flag = 1;
            }
        }
        else {
            this.pollingActive = false;
        }
        if (vmDataStruct.len < 0) {
            return;
        }
        int pos = 4;
        this.commandBuffer[pos++] = 11;
        this.commandBuffer[pos++] = vmDataStruct.param1;
        this.commandBuffer[pos++] = vmDataStruct.param2;
        this.commandBuffer[pos++] = vmDataStruct.param3;
        ClientUtils.writeInt32BE(this.commandBuffer, pos, vmDataStruct.resourceid);
        pos += 4;
        this.commandBuffer[pos++] = vmDataStruct.token;
        this.commandBuffer[pos++] = vmDataStruct.usb_addr;
        this.commandBuffer[pos++] = vmDataStruct.usb_epn;
        this.commandBuffer[pos++] = vmDataStruct.res;
        if (vmDataStruct.len > 0) {
            System.arraycopy(vmDataStruct.outbuf, vmDataStruct.startpos, this.commandBuffer, pos, vmDataStruct.len);
            pos += vmDataStruct.len;
        }
        final int length = this.writeFrameHeader(this.commandBuffer, pos - 4);
        this.transmit(this.commandBuffer, 0, length, false);
    }

    /**
     * Parses an incoming command from buf at startpos, reading big-endian ints and moving
     * startpos, and in most cases len, past each field before it calls the handler.
     */
    void dispatch(final VMDataStruct vmDataStruct) {
        switch (vmDataStruct.cmd) {
            // Device event with a device id and a parent id; param1 picks the action. 2 under the
            // on-board hub adds a local device, 1 confirms an id, 4 and 5 mark a device mounted or
            // unmounted, 3 removes it, and other values are ignored.
            case 8: {
                final int deviceId = ClientUtils.readInt32BE(vmDataStruct.buf, vmDataStruct.startpos);
                vmDataStruct.startpos += 4;
                vmDataStruct.len -= 4;
                final int parentId = ClientUtils.readInt32BE(vmDataStruct.buf, vmDataStruct.startpos);
                vmDataStruct.startpos += 4;
                vmDataStruct.len -= 4;
                if (vmDataStruct.param1 == 2 && parentId == this.onboardHubId) {
                    final ExtraDevice extraDevice = new ExtraDevice();
                    extraDevice.id = deviceId;
                    extraDevice.deviceClass = ClientUtils.readInt32BE(vmDataStruct.buf, vmDataStruct.startpos);
                    vmDataStruct.startpos += 4;
                    vmDataStruct.len -= 4;
                    extraDevice.vendorId = ClientUtils.readInt32BE(vmDataStruct.buf, vmDataStruct.startpos);
                    vmDataStruct.startpos += 4;
                    vmDataStruct.len -= 4;
                    extraDevice.productId = ClientUtils.readInt32BE(vmDataStruct.buf, vmDataStruct.startpos);
                    vmDataStruct.startpos += 4;
                    vmDataStruct.len -= 4;
                    extraDevice.name = ClientUtils.readNullTerminated(vmDataStruct.buf, vmDataStruct.startpos, vmDataStruct.len);
                    this.deviceList.add(extraDevice);
                    AppContext.getInstance().getConsole().log("Add local device: " + extraDevice);
                    break;
                }
                if (vmDataStruct.param1 != 3) {
                    if (vmDataStruct.param1 == 1) {
                        // The low byte of param3 is the provisional file id that deviceId
                        // replaces.
                        this.remapDeviceIds(vmDataStruct.dongle, vmDataStruct.param2, vmDataStruct.param3 & 0xFF, deviceId);
                        break;
                    }
                    if (vmDataStruct.param1 == 4) {
                        final ExtraDevice device = this.deviceList.find(deviceId);
                        if (device != null) {
                            device.setMounted(true);
                            break;
                        }
                        break;
                    }
                    else {
                        if (vmDataStruct.param1 == 5) {
                            final ExtraDevice device = this.deviceList.find(deviceId);
                            if (device != null) {
                                device.setMounted(false);
                            }
                            this.unmountFile(deviceId);
                            break;
                        }
                        break;
                    }
                }
                else {
                    AppContext.getInstance().getConsole().log("Remove local device: " + deviceId);
                    this.deviceList.remove(deviceId);
                    break;
                }
            }
            // Request with resource id, first sector and sector count, served by handleOpen for
            // the dongle in param1.
            case 1: {
                vmDataStruct.dongle = vmDataStruct.param1;
                vmDataStruct.resourceid = ClientUtils.readInt32BE(vmDataStruct.buf, vmDataStruct.startpos);
                vmDataStruct.did = vmDataStruct.resourceid;
                vmDataStruct.startpos += 4;
                vmDataStruct.sector_id = ClientUtils.readInt32BE(vmDataStruct.buf, vmDataStruct.startpos);
                vmDataStruct.startpos += 4;
                vmDataStruct.sector_count = ClientUtils.readInt32BE(vmDataStruct.buf, vmDataStruct.startpos);
                vmDataStruct.startpos += 4;
                vmDataStruct.trace();
                this.handleOpen(vmDataStruct);
                break;
            }
            // Close request; only the resource id is read.
            case 4: {
                vmDataStruct.dongle = vmDataStruct.param1;
                vmDataStruct.resourceid = ClientUtils.readInt32BE(vmDataStruct.buf, vmDataStruct.startpos);
                vmDataStruct.startpos += 4;
                vmDataStruct.len -= 4;
                vmDataStruct.trace();
                this.handleClose(vmDataStruct);
                break;
            }
            // Same fields as command 1, served by handleWrite.
            case 3: {
                vmDataStruct.dongle = vmDataStruct.param1;
                vmDataStruct.resourceid = ClientUtils.readInt32BE(vmDataStruct.buf, vmDataStruct.startpos);
                vmDataStruct.startpos += 4;
                vmDataStruct.sector_id = ClientUtils.readInt32BE(vmDataStruct.buf, vmDataStruct.startpos);
                vmDataStruct.startpos += 4;
                vmDataStruct.sector_count = ClientUtils.readInt32BE(vmDataStruct.buf, vmDataStruct.startpos);
                vmDataStruct.startpos += 4;
                vmDataStruct.trace();
                this.handleWrite(vmDataStruct);
                break;
            }
            // Unmounts everything stored for the dongle in param1.
            case 6: {
                vmDataStruct.dongle = vmDataStruct.param1;
                this.unmountDongle(vmDataStruct);
                break;
            }
            // Poll request: a resource id, then four single bytes. len is reduced by all 8 bytes,
            // so it counts only the payload left.
            case 11: {
                vmDataStruct.resourceid = ClientUtils.readInt32BE(vmDataStruct.buf, vmDataStruct.startpos);
                vmDataStruct.startpos += 4;
                vmDataStruct.len -= 4;
                vmDataStruct.token = vmDataStruct.buf[vmDataStruct.startpos++];
                vmDataStruct.usb_addr = vmDataStruct.buf[vmDataStruct.startpos++];
                vmDataStruct.usb_epn = vmDataStruct.buf[vmDataStruct.startpos++];
                vmDataStruct.res = vmDataStruct.buf[vmDataStruct.startpos++];
                vmDataStruct.len -= 4;
                this.sendPoll(vmDataStruct);
                break;
            }
            // Hub report: a hub id and a second int that is skipped. param1 1 sets the root hub,
            // and param1 2 records the on-board hub when its name matches, ignoring case.
            case 7: {
                final int hubId = ClientUtils.readInt32BE(vmDataStruct.buf, vmDataStruct.startpos);
                vmDataStruct.startpos += 4;
                vmDataStruct.len -= 4;
                ClientUtils.readInt32BE(vmDataStruct.buf, vmDataStruct.startpos);
                vmDataStruct.startpos += 4;
                vmDataStruct.len -= 4;
                if (vmDataStruct.param1 == 1) {
                    this.rootHubId = hubId;
                }
                else if (vmDataStruct.param1 == 2) {
                    final String nullTerminated = ClientUtils.readNullTerminated(vmDataStruct.buf, vmDataStruct.startpos, vmDataStruct.len);
                    if (nullTerminated.equalsIgnoreCase("On board USB devices")) {
                        this.onboardHubId = hubId;
                        this.deviceList.hubName = nullTerminated;
                    }
                }
                break;
            }
        }
    }

    /**
     * Replays pollStruct at most once per 200 ms while polling is active; lastPollTime is taken
     * after the send.
     */
    void pollIfDue() {
        if (!this.pollingActive) {
            return;
        }
        if (System.currentTimeMillis() - this.lastPollTime < 200L) {
            return;
        }
        this.sendPoll(this.pollStruct);
        this.lastPollTime = System.currentTimeMillis();
    }
}
