package com.jalvoro.javaclient.product.jpeg;

public class ChunkDecoder{

    static short[] codeBits ={0, 2, 3, 4, 5, 6, 14, 30, 62, 126, 254} ;
    static short[] codeLengths = {2, 3, 3, 3, 3, 3, 4, 5, 6, 7, 8} ;
    static short[] codeLimits = {0, 6, 14, 30, 62, 126, 254};

    protected BitReader reader ;
    protected byte[] buffer ;

    public ChunkDecoder()
    {
    	reader = new BitReader();
        buffer = null;
    }

    public void start( byte[] dataBuffer, int startIndex, int dataLength, boolean isLongData)
    {
        reader.reset();
        reader.setInput( dataBuffer, startIndex, dataLength);

        buffer = dataBuffer;

        if ( true == isLongData) {
            reader.setBitCount( 32);
        }
        else {
            reader.setBitCount( 0);
            reader.refill( (short)24);
        }

    }

    public short decodeSymbol()
    {
        short extraBits = 0;
        int code = 0;
        int idx;

        code = reader.readBits( (byte)2);
        for ( idx = 0; code > codeLimits[idx]; idx++) {
            extraBits = reader.readBits( (byte)1);
			code = (code << 1) | extraBits;
	    }

        short bitsToRead = lookupIndex( (byte)( code & 0xff));

		idx = 0;
        if ( 0 < bitsToRead) {
	    	idx = reader.readBits( (byte)bitsToRead);
		}
        return (short)idx;
    }

    public byte lookupIndex( byte valueToLookup)
    {
        byte index = 0;

        switch ( valueToLookup & 0xff )
        {
        case 0x00:
            index = 0;
            break;
        case 0x02:
        	index = 1;
            break;
        case 0x03:
            index = 2;
            break;
        case 0x04:
            index = 3;
            break;
        case 0x05:
            index = 4;
            break;
        case 0x06:
            index = 5;
            break;
        case 0x0E:
            index = 6;
            break;
        case 0x1E:
            index = 7;
            break;
        case 0x3E:
            index = 8;
            break;
        case 0x7E:
            index = 9;
            break;
        case 0xFE:
            index = 10;
            break;
        default:
            break;
        }
        return index;
    }
}
