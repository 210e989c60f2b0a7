/*
 * Builds and sends virtual-media packets for one product session: image mount lists, status
 * requests and replies that carry read data. All packets are assembled in the shared buffer, which
 * init creates along with the registry reference, so init must come first. They leave through
 * sendPacket, which uses the product's packet queue channel 2 when it is enabled and otherwise
 * writes the raw bytes. sendVMList registers each image with the session registry and stores its
 * file ids per dongle; onCommandResult with cmd 2 disposes them. Read, write and sync commands go
 * to the product listener, and read results are split into chunks and framed before sending.
 */
package com.jalvoro.javaclient.product.jpeg;

import com.jalvoro.javaclient.AppUtils;
import com.jalvoro.javaclient.DiskImageClient;
import com.jalvoro.javaclient.MountRequest;
import com.jalvoro.javaclient.Packet;
import com.jalvoro.javaclient.SessionRegistry;
import com.jalvoro.javaclient.VMData;
import com.jalvoro.javaclient.VMDataStruct;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;

public class KNVMCommandSender {

    KNProductImp product;
    JFrame frame;
    /**
     * Next file id; reset to 0 only by init and taken once per image in sendVMList, so ids rise
     * until the next init.
     */
    int counter = 0;
    /**
     * Maps a dongle id (0 to 255, as an Integer) to a Vector of file ids from the last list sent
     * for it; a newer list for the same dongle replaces the older entry.
     */
    Map pendingByDongle = new LinkedHashMap();
    /**
     * reference to session registry.
     */
    private SessionRegistry dongleListener;

    /**
     * 2048-byte scratch buffer reused by every send method, so one send must finish before the
     * next starts.
     */
    byte buffer[];
    /**
     * Frame buffer for sendFramedPayload, grown when a payload does not fit.
     */
    byte[] sendBuffer = new byte[2048];

    void init(KNProductImp p, JFrame frame, SessionRegistry reg) {
        this.frame = frame;
        this.product = p;
        counter = 0;
        dongleListener = reg;
        buffer = new byte[2048];


    }

    void flushBuffer() {
        dongleListener.disposeAll(product.frame);
    }

    /**
     * When channel 2 is enabled, the packet is queued and then sent through the product; the
     * result of that send is returned.
     */
    int sendPacket(byte[] buf, int start, int len) {
        if (product.getPacketQueue().isEnabled(2)) {
            Packet pkt = new Packet();
            pkt.data = buf;
            pkt.length = len;
            pkt.offset = start;
            product.getPacketQueue().enqueue(2, pkt);
            return product.sendPacket(pkt);
        } else {
            return product.writeBytes(buf, start, len);
        }
    }

    public void sendVMList(List images, boolean shouldFilter) {
        // Layout: a 2-byte little-endian length that excludes the length field itself, a fixed
        // 12-byte header, then 16 bytes per image. For 3 images dataLenth is 12 + 48 = 60 and
        // bytes 0 and 1 hold 58 and 0. The 2048-byte buffer holds at most 127 entries, and the
        // count byte keeps only 7 bits for the count.
        int count = images.size();
        int dataLenth = 12 + 16 * count;
        buffer[0] = (byte) ((dataLenth - 2) & 0xff);
        buffer[1] = (byte) (((dataLenth - 2) >> 8) & 0xff);
        buffer[2] = 0;
        buffer[3] = 6;
        buffer[4] = product.vmData.dongle;
        buffer[5] = 6;
        buffer[6] = product.vmData.sdata1;
        buffer[7] = product.vmData.sdata2;
        buffer[8] = product.vmData.cdata1;
        buffer[9] = product.vmData.cdata2;
        buffer[10] = 1;
        buffer[11] = (byte) count;

        if (shouldFilter) {
            // The high bit of the count byte carries the filter flag.
            buffer[11] |= 0x80;
        }

        int bytesWritten = 12;
        boolean needSend = true;
        int fileId;
        Vector cacheList = new Vector();
        for (int i = 0; i < count; i++) {
            MountRequest request = new MountRequest();
            // An id is used up even when registering its request fails, so ids can skip.
            fileId = counter++;
            request.setFileId(fileId);

            VMData v = (VMData) images.get(i);
            // Type 1 takes a fixed sector count and method 6 for mode 1, otherwise method 5. Type
            // 0 is an image file whose method depends on a case-insensitive "img" ending. Any
            // other type gets a request with only a file id.
            if (v.type == 1) {
                if (v.mode == 1) {
                    request.setSectorCount(2147200000);
                    request.setMethod(6);
                } else {
                    request.setSectorCount(2147200000);
                    request.setMethod(5);
                }
                request.setPath(v.path);
            } else if (v.type == 0) {
                if (v.path.toLowerCase().endsWith("img")) {
                    request.setMethod(2);
                } else {
                    request.setMethod(7);
                }
                request.setImageName(v.path);
            }
            // A single failed registration suppresses the whole packet, but the loop still
            // registers the remaining images.
            if (dongleListener.addRequest(request) < 0) {
                needSend = false;
                continue;
            }
            DiskImageClient client = dongleListener.getRequest(fileId);
            if (client != null) {//a little check
                // Each entry holds the sector count divided by the sector size, the sector size,
                // the mode, sdata1, sdata2 and a 16-bit file id, 16 bytes in all. With 512-byte
                // sectors, 2147200000 / 512 = 4193750.
                AppUtils.writeIntBE(buffer, bytesWritten, (request.getSectorCount() / client.getBootRecord().bytesPerSector));
                bytesWritten += 4;
                AppUtils.writeIntBE(buffer, bytesWritten, client.getBootRecord().bytesPerSector);
                bytesWritten += 4;
                AppUtils.writeIntBE(buffer, bytesWritten, v.mode);
                bytesWritten += 4;
                buffer[bytesWritten] = product.vmData.sdata1;
                bytesWritten++;
                buffer[bytesWritten] = product.vmData.sdata2;
                bytesWritten++;
                AppUtils.writeShortBE(buffer, bytesWritten, fileId);
                bytesWritten += 2;

                cacheList.add(new Integer(fileId));
            }
        }
        // Only ids that got a client are remembered for later disposal.
        if (needSend) {
            int dongle = product.vmData.dongle & 0xff;
            pendingByDongle.put(new Integer(dongle), cacheList);
            sendPacket(buffer, 0, dataLenth);

        }
    }

    void sendStatusRequest() {
        // A 12-byte packet whose length field 10 excludes the 2-byte length itself, ending in two
        // zero bytes.
        buffer[0] = 10;
        buffer[1] = 0;
        buffer[2] = 0;
        buffer[3] = 6;
        buffer[4] = product.vmData.dongle;
        buffer[5] = 6;
        buffer[6] = product.vmData.sdata1;
        buffer[7] = product.vmData.sdata2;
        buffer[8] = product.vmData.cdata1;
        buffer[9] = product.vmData.cdata2;
        buffer[10] = 0;
        buffer[11] = 0;

        sendPacket(buffer, 0, 12);
    }

    /**
     * dispose all read handlers when command completed.
     *
     * @param vm
     */
    void onCommandResult(VMDataStruct vm, int cmd) {
        // Only command 2 triggers disposal; other commands are ignored.
        if (cmd == 2) {
            if (pendingByDongle.size() > 0) {
                int dongle = vm.dongle & 0xff;
                // Integer keys compare by value, so a fresh Integer finds the entry stored by
                // sendVMList.
                Vector list = (Vector) pendingByDongle.get(new Integer(dongle));

                if (list != null) {
                    Integer val;
                    for (int i = 0, count = list.size(); i < count; i++) {
                        val = (Integer) list.get(i);
                        dongleListener.dispose(this.frame, val.intValue());
                    }
                    pendingByDongle.remove(new Integer(dongle));

                }
            }
        }
    }

    protected void handleReadCommand(VMDataStruct vm) {
        // did is set from the client data before the listener sees the request; the second
        // argument selects read (3), write (4) or sync (5).
        vm.did = vm.getClientData();
        VMDataStruct data = product.listener.readFrame(product.mode, 3, vm);
        if (data != null) {
            data.trace();
            // Only read requests produce a reply, and only when the listener returns data.
            sendDataBlocks(data);
        }
        data = null;

    }

    void handleWriteCommand(VMDataStruct vm) {
        vm.did = vm.getClientData();
        product.listener.readFrame(product.mode, 4, vm);
    }

    void handleSyncCommand(VMDataStruct vm) {
        vm.did = vm.getClientData();
        product.listener.readFrame(product.mode, 5, vm);
    }

    /**
     * break vm.buffer into blocks of at most 950 bytes and send them back.
     */
    protected void sendDataBlocks(VMDataStruct vm) {
        int myLen = vm.len;

        int dataLength = 12 + myLen;

        int bufferSize = 950;
        // Ceiling division: a length of 2000 gives 3 chunks of 950, 950 and 100 bytes.
        int batches = myLen / bufferSize;
        if (myLen % bufferSize > 0) {
            batches++;
        }

        int written = 0;
        int block = 0;
        int toWrite = 0;

        for (int i = 0; i < batches; i++) {
            written = 0;
            toWrite = 0;
            block = i * bufferSize;
            if ((i + 1) * bufferSize > myLen) {
                toWrite = myLen - i * bufferSize;
            } else {
                toWrite = bufferSize;
            }
            //6 bytes head
            buffer[written] = vm.dongle;
            written++;

            buffer[written] = 2;
            written++;

            buffer[written] = vm.sdata1;
            written++;

            buffer[written] = vm.sdata2;
            written++;

            buffer[written] = vm.cdata1;
            written++;

            buffer[written] = vm.cdata2;
            written++;

            // Each chunk goes after the 6-byte head, so at most 956 bytes are used in the
            // 2048-byte buffer.
            System.arraycopy(vm.buf,
                    vm.startpos + block, buffer, written, toWrite);
            written += toWrite;

            this.sendFramedPayload(buffer, written);

        }
    }

    /**
     * send payload packet prefixed with a 4 bytes frame header.
     */
    private int sendFramedPayload(byte[] payload, int payloadLength) {
        // A zero or negative length sends nothing and is returned unchanged.
        if (payloadLength <= 0) {
            return payloadLength;
        }
        int written = 0;
        int headSize = 6;
        //payload length+frame length
        int dataLength = payloadLength + headSize - 4;

        // 4 header bytes plus the payload must fit, and the 50 extra bytes cover that with slack.
        if (this.sendBuffer.length < (payloadLength + 50)) {
            this.sendBuffer = new byte[payloadLength + 50];
        }

        sendBuffer[written] = (byte) (dataLength & 0xff);
        written++;

        sendBuffer[written] = (byte) ((dataLength >> 8) & 0xff);
        written++;

        sendBuffer[written] = 0;
        written++;

        sendBuffer[written] = 6;
        written++;

        System.arraycopy(payload, 0, sendBuffer, written, payloadLength);
        written += payloadLength;
        return sendPacket(sendBuffer, 0, written);
    }
}
