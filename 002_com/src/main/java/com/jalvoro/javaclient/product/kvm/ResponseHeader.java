/*
 * Builds the 6-byte request header for a set of channel ids and checks a response header against
 * them. The constructor writes three little-endian 16-bit values: 1, a fixed constant and the
 * target id. parse reads the fixed response fields and optional tagged extensions, fills the
 * caller's HostInfo with serial, name and flags, and returns -1 when the response slot matches
 * none of the ids.
 */
package com.jalvoro.javaclient.product.kvm;

import com.jalvoro.javaclient.ClientUtils;
import com.jalvoro.javaclient.HostInfo;
import com.jalvoro.javaclient.PacketHandler2;
import com.jalvoro.javaclient.AppContext;

import java.util.Vector;

public class ResponseHeader implements PacketHandler2 {
    byte[] header=new byte[6];
    Vector ids;
    int channel;
    int seqNo,totalLen;
    byte[] sessionKey=new byte[6];
    byte[] checksum=new byte[4];
    String name;
    int flags;
    byte []serial=new byte[20];
    int dataLen,kind,slot;

    ResponseHeader (Vector ids,int channel) {
        this.ids=ids;this.channel=channel;
        // ids must not be empty; its first id is used unless the channel is non-zero or debug is
        // on, either of which selects 0xFFFF.
        int def_id=(Integer)ids.get(0);
        if (this.channel!=0) def_id=0xFFFF;
        if (AppContext.isDebug())
            def_id=0xFFFF;
        int off=0;
        ClientUtils.writeUint16LE(this.header,off,1);
        off += 2;
        ClientUtils.writeUint16LE(this.header, off,21316);
        off += 2;
        ClientUtils.writeUint16LE(this.header, off,def_id);
        off += 2;
    }

    @Override
    public byte[] getBytes() {
        return header;
    }

    @Override
    public int parse(byte[]buf,int used,HostInfo info) {
        int off=0;
        // The fixed part is read little-endian: sequence, total length, a 6-byte key, a 4-byte
        // checksum, flags and the serial, then kind, data length and slot.
        seqNo=ClientUtils.readUint16LE(buf,off);
        off += 2;
        totalLen=ClientUtils.readUint16LE(buf,off);
        off += 2;

        System.arraycopy(buf,off,sessionKey,0,sessionKey.length);
        off += sessionKey.length;

        System.arraycopy(buf,off,checksum,0,checksum.length);
        off += checksum.length;

        flags=ClientUtils.readUint16LE(buf,off);
        off += 2;

        System.arraycopy(buf,off,serial,0,serial.length);
        off += 17;

        kind=buf[off]&0x000000FF;
        off++;

        dataLen=ClientUtils.readUint16LE(buf,off);
        off += 2;
        
        slot=ClientUtils.readUint16LE(buf,off);
        off += 2;

        // The name is reset first so that a response without a name tag leaves no earlier value
        // behind.
        info.name="";

        // 扩展字段只在头长度超过34且带有0x5AA5标记时存在
        if (this.totalLen>34 && off+2 <= buf.length &&
            ClientUtils.readUint16BE(buf,off)==0x5AA5) {
            off+=2;

            // Tags are read up to the smaller of the header length and the buffer size: 0x01
            // replaces the serial with 20 bytes, 0x02 supplies a null-terminated name, and any
            // other byte or a truncated serial stops the scan.
            int end=Math.min(this.totalLen,buf.length);
            while (off < end) {

                if (buf[off]==0x01) {
                    off++;
                    if (off+serial.length > end) break;
                    System.arraycopy(buf,off,serial,0,serial.length);
                    off += 20;
                    continue;
                }

                if (buf[off]==0x02) {
                    off++;
                    int max=end-off;
                    if (max <= 0) break;
                    this.name=ClientUtils.readNullTerminated(buf,off,max);
                    off += this.name.length()+1;
                    info.name=name;
                    continue;
                }

                break;

            }
        }

        info.serial=ClientUtils.decodeMixedString(serial,0,serial.length);
        if (AppContext.isDebug()==false) {
            // Outside debug, a non-zero kind equal to this channel skips the check; otherwise the
            // slot must equal one of the ids.
            boolean needcheck=true;
            if (kind != 0 && kind==this.channel) needcheck=false;
            if (needcheck) {
                boolean fine=false;
                for (int i=0;i < this.ids.size();++i) {
                    int id=(Integer)this.ids.get(i);
                    if (this.slot==id)
                    {fine=true;}
                }
                if (fine==false)    return -1;
            }
        }

        info.flags=this.flags;
        info.extra=null;

        return 0;
    }

    @Override
    public int getStatus() {
        return -1;
    }
    
}
