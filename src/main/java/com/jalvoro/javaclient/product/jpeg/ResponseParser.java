package com.jalvoro.javaclient.product.jpeg;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.AppUtils;
import com.jalvoro.javaclient.ScanSettings;
import com.jalvoro.javaclient.FileInfo;

public class ResponseParser implements ScanSettings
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
        AppUtils.writeShortLE(this.header, pos, 1);
        pos += 2;
        AppUtils.writeShortLE(this.header, pos, 21316);
        pos += 2;
        AppUtils.writeShortLE(this.header, pos, type);
        pos += 2;
    }

    
    public byte[] buildRequest()
    {
        return this.header;
    }

    public int parseReply( byte[] data, int length, FileInfo fileInfo)
    {
        int pos = 0;
        this.respLength = AppUtils.readUnsignedShortLE(data, pos);
        pos += 2;
        this.payloadLen = AppUtils.readUnsignedShortLE(data, pos);
        pos += 2;
        System.arraycopy(data, pos, this.address, 0, this.address.length);
	    pos += this.address.length;
        System.arraycopy(data, pos, this.serial, 0, this.serial.length);
        pos += this.serial.length;
        this.status = AppUtils.readUnsignedShortLE(data, pos);
        pos += 2;
        System.arraycopy(data, pos, this.info, 0, this.info.length);
        pos += 18;
        this.revision = AppUtils.readUnsignedShortLE(data, pos);
        pos += 2;
        this.checksum = AppUtils.readUnsignedShortLE(data, pos);
        pos += 2;
        fileInfo.description = "";
        if ((this.payloadLen > 34) && (AppUtils.readUnsignedShortBE(data, pos) == 23205))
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
			        this.name = AppUtils.bytesToCStringNullTerminated(data, pos, this.payloadLen - pos);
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
        fileInfo.name = AppUtils.decodeStringTrimmed(this.info, nameOffset, this.info.length);
        fileInfo.path = null;
        return 0;
    }

    
    public int getPort()
    {
        return -1;
    }	
}
