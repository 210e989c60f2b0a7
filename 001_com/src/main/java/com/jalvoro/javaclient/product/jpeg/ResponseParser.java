package com.jalvoro.javaclient.product.jpeg;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.ByteCodec;
import com.jalvoro.javaclient.DeviceProbe;
import com.jalvoro.javaclient.FileInfo;

public class ResponseParser implements DeviceProbe
{
    byte[] header;
    int productType;
    int respLength;
    int payloadLen;
    byte[] address;
    byte[] serial;
    String name;
    int status;
    byte[] info;
    int revision;
    int checksum;

    ResponseParser(int type)
    {
        super();
        this.header = new byte[6];
        this.address = new byte[6];
        this.serial = new byte[4];
        this.name = null;
        this.info = new byte[20];
        this.productType = type;
        int pos = 0;
        ByteCodec.writeShortLE(this.header, pos, 1);
        pos += 2;
        ByteCodec.writeShortLE(this.header, pos, 21316);
        pos += 2;
        ByteCodec.writeShortLE(this.header, pos, type);
        pos += 2;
    }

    
    public byte[] getHeader()
    {
        return this.header;
    }

    public int parseResponse( byte[] data, int length, FileInfo fileInfo)
    {
        int pos = 0;
        this.respLength = ByteCodec.readUnsignedShortLE(data, pos);
        pos += 2;
        this.payloadLen = ByteCodec.readUnsignedShortLE(data, pos);
        pos += 2;
        System.arraycopy(data, pos, this.address, 0, this.address.length);
	    pos += this.address.length;
        System.arraycopy(data, pos, this.serial, 0, this.serial.length);
        pos += this.serial.length;
        this.status = ByteCodec.readUnsignedShortLE(data, pos);
        pos += 2;
        System.arraycopy(data, pos, this.info, 0, this.info.length);
        pos += 18;
        this.revision = ByteCodec.readUnsignedShortLE(data, pos);
        pos += 2;
        this.checksum = ByteCodec.readUnsignedShortLE(data, pos);
        pos += 2;
        fileInfo.description = "";
        if ((this.payloadLen > 34) && (ByteCodec.readUnsignedShortBE(data, pos) == 23205))
        {
	        pos += 2;
	        // Tagged records: 1 = info block, 2 = name, 0 = end
		    while (true)
		    {
                if (data[pos] == 1)
                {
		            ++pos;
			        System.arraycopy(data, pos, this.info, 0, this.info.length);
		            pos += 20;
				    continue;
		        }
		        if (data[pos] == 2)
		        {
		            ++pos;
			        this.name = ByteCodec.bytesToCStringNullTerminated(data, pos, this.payloadLen - pos);
		            pos += this.name.length() + 1;
			        fileInfo.description = this.name;
				    continue;
		        }
		        if (data[pos] == 0) break;
			}
		}
		int nameOffset = 0;
		if (!AppContext.isDebug())
		{
            if (this.checksum != this.productType)
            {
               return -1;
		    }
		    nameOffset = 0;
		}
        fileInfo.flags = this.status;
        fileInfo.name = ByteCodec.decodeStringTrimmed(this.info, nameOffset, this.info.length);
        fileInfo.path = null;
        return 0;
    }

    
    public int getPort()
    {
        return -1;
    }	
}
