/*
 * Builds and sends the device-sharing messages of the product link: a hello header, a list of
 * media to expose, and listener replies split into chunks. sendDataList registers each item with
 * the transport, writes one 16-byte record per registered channel and stores the channel ids under
 * the current dongle, so a 2-byte reply later passed to handleReply closes them again. All output
 * goes through sendRaw, which uses the packet queue when its channel 2 is enabled and writes
 * directly otherwise. init must run first, as it allocates buf and sets the transport.
 */
package com.jalvoro.javaclient.product.kvm;

import com.jalvoro.javaclient.VMData;
import com.jalvoro.javaclient.VMDataStruct;
import com.jalvoro.javaclient.ClientUtils;
import com.jalvoro.javaclient.OutgoingPacket;
import com.jalvoro.javaclient.ChannelInfo;
import com.jalvoro.javaclient.SessionRegistry;
import com.jalvoro.javaclient.CommandMessage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;

public class ProductSender {
    KNProductImp product;
    JFrame frame;

    int nextId;
    Map idsByDongle = new LinkedHashMap();
    private SessionRegistry transport;
    byte[] buf;
    byte[] wrapBuf = new byte[2048];

    void init (KNProductImp product, JFrame frame, SessionRegistry transport) {
        this.frame = frame;
        this.product = product;
        this.nextId = 0;
        this.transport = transport;
        this.buf = new byte[2048];
    }

    /**
     * Closes every session the transport holds for the product's frame.
     */
    void flush() {
        transport.closeAll(product.frame);
    }

    int sendRaw (byte[] buf, int zstart, int zlen) {
        if (product.getPacketQueue().isEnabled(2)) {
            OutgoingPacket pdu = new OutgoingPacket();
            pdu.data = buf;
            pdu.length = zlen;
            pdu.offset = zstart;
            product.getPacketQueue().add(2, pdu);
            return product.sendPacket(pdu);
        }
        else
        return product.writeBytes(buf, zstart, zlen);
    }

    public void sendDataList (List reqs, boolean is_prior) {
        int length = reqs.size();
        // The message is a 12-byte header plus 16 bytes per item; the leading length excludes its
        // own two bytes, so two items give a total of 44 and a length field of 42.
        int total = 12 + length * 16;
        buf[0] = (byte) ((total - 2) & 0xff);
        buf[1] = (byte) (((total - 2) >> 8) & 0xff);
        buf[2] = 0x00;
        buf[3] = 0x06;
        buf[4] = product.vmData.dongle;
        buf[5] = 0x06;
        buf[6] = product.vmData.sdata1;
        buf[7] = product.vmData.sdata2;
        buf[8] = product.vmData.cdata1;
        buf[9] = product.vmData.cdata2;
        buf[10] = 1;
        buf[11] = (byte) length;

        // The high bit of the count byte marks a priority list.
        if (is_prior)
        buf[11] |= 0x80;
        int offset = 12;

        boolean bAbort=false;
        Vector v_childIds=new Vector();
        for (int index = 0; index < length; index++) {
            CommandMessage cmd = new CommandMessage();
            // An id is consumed for every item, even one whose registration fails.
            int id = nextId++;
            cmd.setId(id);
            VMData vmData = (VMData) reqs.get(index);


            // Type 1 items are directories with a fixed nominal size, typed 6 in mode 1 and 5
            // otherwise; type 0 items are files, typed 2 when the path ends in img in any case and
            // 7 otherwise.
            if (vmData.type == 1) {
                if (vmData.mode == 1) {
                    cmd.setSize(2147200000L);
                    cmd.setType(6);
                }
                else {
                    cmd.setSize(2147200000L);
                    cmd.setType(5);
                }
                cmd.setDirectory(vmData.path);
            }
            else if (vmData.type == 0) {
                if (vmData.path.toLowerCase().endsWith("img"))
                cmd.setType(2);
                else
                cmd.setType(7);
                cmd.setFile(vmData.path);
            }

            int res = transport.register (cmd);
            if (res < 0) {
                bAbort=true;
            }
            else {
                ChannelInfo info = transport.find(id);
                if (info != null) {
                    long l = cmd.getSize();
                    // Record layout: block count, block size and mode as big-endian 32-bit values,
                    // then two session bytes and the 16-bit id; a 2147200000-byte directory with
                    // 512-byte blocks gives 4193750 blocks.
                    l = l/info.getDevice().blockSize;
                    ClientUtils.writeInt32BE(buf, offset, (int) l);
                    offset += 4;
                    ClientUtils.writeInt32BE(buf, offset, info.getDevice().blockSize);
                    offset += 4;
                    ClientUtils.writeInt32BE(buf, offset, vmData.mode);
                    offset += 4;
                    buf[offset++] = product.vmData.sdata1;
                    buf[offset++] = product.vmData.sdata2;
                    ClientUtils.writeUint16BE(buf, offset, id);
                    offset +=  2;
                    v_childIds.add(new Integer(id));
                }
            }
        }

        // One failed registration cancels the whole send; otherwise the ids replace any earlier
        // list stored for the same unsigned dongle value.
        if (!bAbort) {
            int dongle = product.vmData.dongle & 0x000000FF;
            idsByDongle.put(new Integer(dongle), v_childIds);
            sendRaw(buf, 0, total);
        }
    }

    void sendHello() {
        // Header-only message with length field 10 and item count 0.
        buf[0] = 0x0A;
        buf[1] = 00;
        buf[2] = 0x00;
        buf[3] = 0x06;

        buf[4] = product.vmData.dongle;
        buf[5] = 0x06;
        buf[6] = product.vmData.sdata1;
        buf[7] = product.vmData.sdata2;
        buf[8] = product.vmData.cdata1;
        buf[9] = product.vmData.cdata2;
        buf[10] = 0;
        buf[11] = 0;
        sendRaw(buf, 0, 12);
    }

    void handleReply (VMDataStruct data, int size) {
        // Only a reply of exactly 2 bytes closes the channels stored for the matching dongle and
        // then forgets them.
        if (size != 2) return;
        if (idsByDongle.size() > 0) {
            int dongle = data.dongle & 0x000000FF;
            Vector ids = (Vector) idsByDongle.get(new Integer(dongle));
            if (ids != null) {
                int length = ids.size();

                for (int i = 0; i < length; i++) {
                    Integer iid = (Integer) ids.get(i);
                    this.transport.close(this.frame, iid.intValue());
                }
                idsByDongle.remove(new Integer(dongle));
            }
        }
    }

    /*
     * 收到数据请求PDU后的响应函数
     * dongle : the pdu received
     */
    protected void query (VMDataStruct dongle) {
        VMDataStruct result = null;
        dongle.did=dongle.getClientData();
        // Listener code 3 is a request that may return data to send back; push and pull use codes
        // 4 and 5 and send nothing.
        result=product.listener.handle(product.productId,3,dongle);

        if (result != null) {
            result.trace();
            sendChunked(result);
        }
        result = null;
    }

    void push (VMDataStruct data) {
        data.did=data.getClientData();
        product.listener.handle(product.productId,4,data);
    }

    void pull (VMDataStruct data) {
        data.did=data.getClientData();
        product.listener.handle(product.productId,5,data);
    }

    /*
     * 超过950 byte则需要分包
     */
    protected void sendChunked (VMDataStruct search) {
        // Splits the payload into 950-byte pieces, each sent after the 6-byte session header: 2000
        // bytes give two full pieces and one of 100, while 0 bytes send nothing.
        int totalLen = search.len;
        int bufSize = 12 + totalLen;
        int max = 950;
        int packets = totalLen / max;
        int extra = totalLen % max;

        if (extra > 0) packets++;
        for (int i = 0; i < packets; ++i) {
            int index = 0;
            int payloadLimit = 0;
            if ((i + 1) * max > totalLen) payloadLimit = totalLen - i * max;
            else        payloadLimit = max;

            buf[index] = search.dongle;
            buf[index+1] = 2;
            buf[index+2] = search.sdata1;
            buf[index+3] = search.sdata2;
            buf[index+4] = search.cdata1;
            buf[index+5] = search.cdata2;
            index += 6;

            System.arraycopy(search.buf, search.startpos + i*max,
                             buf, index, payloadLimit);

            sendPacket(buf, index+payloadLimit);
        }
    }

    private int sendPacket(byte[] payload,int payloadLen){
        // Non-positive lengths are returned unchanged without sending.
        if (payloadLen <= 0)
            return payloadLen;

        int off = 0;
        int amount = 0;
        // The prefix counts the two type bytes plus the payload but not itself, so payloadLen + 4
        // bytes are sent; wrapBuf grows with 50 bytes of slack when it is too small.
        amount = payloadLen + 2;

        if (wrapBuf.length < payloadLen + 50) {
            wrapBuf = new byte[payloadLen + 50];
        }

        wrapBuf[off] = (byte) (amount & 0x000000FF);
        wrapBuf[off + 1] = (byte) ((amount >> 8) & 0x000000FF);
        off += 2;

        wrapBuf[off] = 0;
        wrapBuf[off + 1] = 6;
        off += 2;

        System.arraycopy(payload, 0, wrapBuf, off, payloadLen);
        off += payloadLen;

        return sendRaw(wrapBuf, 0, off);
    }
}
