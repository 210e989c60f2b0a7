package com.jalvoro.javaclient;

import java.security.SecureRandom;

/**
 * Scatters each data byte along a hash-linked chain of hops inside a buffer of random bytes. A
 * marker pair derived from bytes 2-3 ends the chain, and the decoder must use the same size.
 */
public class PacketCodec
{
	private static final SecureRandom RANDOM = new SecureRandom();
	int size;
	byte[] buffer;
	byte marker = 10;
	
	//constructor
	public PacketCodec()
	{
		String s;
		
		s = "CLSSTOPFLAG";
		marker = 10;
	}
	
	//generates a random byte
	byte randomByte()
	{
		// nextInt(255) yields 0..254, so the byte 0xFF is never produced.
		return (byte) RANDOM.nextInt(255);
	}
	
	//compute the hash value for a segment
	int hash(byte high, byte low)
	{
		char low2 = (char) (low >> 4 & 0xF);
		char high2 = (char) (high << 4 & 0xF0);
	    // Mixes nibbles of both bytes into [0, size), and size must be positive. For example,
	    // hash(0x12, 0x34) = (0x13 * 473 + 0x24) % 256 = 9023 % 256 = 63.
	    return (((low2 | (high & 0xF0)) & 0x7F) * 473 + (high2 | (low & 0xF))) % this.size;
	}
	
	//determines if a buffer is free at specific index
	int isFree(int index, int pos)
	{
		int pos2, i;
	
		// Bytes 0-3 hold the chain start and marker seed, and the last three bytes are excluded.
		// This keeps every hop's four bytes hvalue..hvalue+3 inside the buffer.
		if( index == 0) return 0;
		if(index == 1) return 0;
		if( index == 2 ) return 0;
		if( index == 3 ) return 0;
		if( index == this.size - 3 ) return 0;
		if( index == this.size - 2 ) return 0;
		if( index == this.size - 1 ) return 0;
		if( pos == 0 ) return 1;
		pos2 = 0;
		// Replays the first pos hops from offset 0 and rejects any index whose four bytes would
		// overlap an earlier hop. Each call costs O(pos), so encode is quadratic in count.
		for( i = 0; i < pos; i++ )
		{
			pos2 = this.hash(this.buffer[pos2], this.buffer[pos2+1]);
			if( index == pos2 - 3 ) return 0;
			if(index == pos2 - 2) return 0;
			if( index == pos2 -1 ) return 0;
			if( index == pos2 ) return 0; 
			if( index == pos2 + 1 ) return 0;
			if( index == pos2 +2 ) return 0;
			if( index == pos2 +3 ) return 0;
		}
		return 1;
	}
	
	//sets the buffer size
	public void setSize(int size)
	{
		this.size = size;
	}

	//encode a buffer
	public int encode( byte[] out, byte[] data, int count)
	{
		int pos, i, hvalue;
		int maxHvalue;
		byte b1, b2, b3, b4;
		byte marker1, marker2;
		int checkLoop;
		
		hvalue = 0;
		pos = 0;
		maxHvalue = 0;
		this.buffer = out;
		// fill the buffer with random bytes
		for( i = 0; i < this.size; i++ )
		{
			this.buffer[i] = this.randomByte();
		}
		b1 = this.buffer[2];
		b2 = this.buffer[3];
		// Bytes 2-3 are never overwritten, so decode can rebuild the same inverted marker from
		// them.
		marker1 = (byte) ~((b2 << 4 & 0xF0) | (b1 >> 4 & 0xF));
		marker2 = (byte) ~((b2 & 0xF0) | (b1 & 0xF));
		for( i = 0; i < count; i++ )
		{
			checkLoop = 0;
			//repeat until a free position is found
			while( checkLoop == 0 )
			{
				//compute hash a value
				hvalue = this.hash(this.buffer[pos], this.buffer[pos+1]);
				//search if the hash value is free
				if( this.isFree(hvalue, i) != 0 )
				{
					//generate two random values
					do
					{
						this.buffer[hvalue + 2] = this.randomByte();
						this.buffer[hvalue + 3] = this.randomByte();
						// The data's high nibble goes into b3's low nibble and its low nibble into
						// b4's high nibble. The remaining nibbles stay random, and both bytes are
						// XORed with the two bytes that hashed to this hop.
						b3 = (byte) ( (data[i] >> 4 & 0xF) | (this.buffer[hvalue + 2] & 0xF0) );
						b4 = (byte) ( (data[i] << 4 & 0xF0) | (this.buffer[hvalue + 3] & 0xF) );
						b3 = (byte) (b3 ^ this.buffer[pos]);
						b4 = (byte) (b4 ^ this.buffer[pos+1]);
						// save two bytes to next position
						this.buffer[hvalue + 2] = b3;
						this.buffer[hvalue + 3] = b4;
					} while( ((int)this.buffer[hvalue + 2]) == ((int) marker1) && ((int)this.buffer[hvalue + 3]) == ((int)marker2) );
					//next position is the current position
					pos = hvalue;
					if( maxHvalue < hvalue ) maxHvalue = hvalue;
					//terminate inner loop
					checkLoop++;
				}
				else
				{
					//next pos is a random position
					this.buffer[pos] = this.randomByte();
					this.buffer[pos+1] = this.randomByte();
				}
			}
		}
		//search for a suitable EOF position
		checkLoop = 0;
		do
		{
			//compute hash value for a free buffer
			hvalue = this.hash(this.buffer[pos], this.buffer[pos+1]);
			if( this.isFree(hvalue, i) != 0 )
			{
				//store the marker value at the next position
				this.buffer[hvalue + 2] = marker1;
				this.buffer[hvalue + 3] = marker2;
				//terminate the loop
				checkLoop++;
			}
			else
			{
				//next position is a valid random position
				this.buffer[pos] = this.randomByte();
				this.buffer[pos+1] = this.randomByte();						
			}
		}while(checkLoop == 0);

		if( maxHvalue < hvalue ) maxHvalue = hvalue;
		//return the size of the buffer
		return( maxHvalue + 4 );
	}	

	//a function to decode a buffer
	public int decode(byte[] buff, byte[] out, int cnt)
	{
		int buffSize, remLength, lengCounter;
		int pos, hvalue, pos2;
		byte b1, b2, b3, b4;
		byte loBits;
		byte marker1, marker2;
		
		lengCounter = 0;
		buffSize = 0;
		this.buffer = buff;
		//get the first two bytes
		b1 = this.buffer[0];
		b2 = this.buffer[1];
		//get the flag
		b3 = this.buffer[2];		
		b4 = this.buffer[3];
		marker1 = (byte) ~((b4 << 4 & 0xF0) | ((b3 >> 4 & 0xF)));
		marker2 = (byte) ~((b4 & 0xF0) | (b3 & 0xF));
		//compute hash value
		hvalue = this.hash(b1, b2);
		remLength = cnt;
		if( hvalue >= remLength - 3 )
			return -1;
		pos2 = 0;
		pos = hvalue;
		//loop until an EOF is found
		while(((this.buffer[pos + 2] != marker1)) || ((this.buffer[pos + 3] != marker2)))
		{
			// Undoes the XOR with the previous hop's first two bytes; pos2 starts at 0 exactly as
			// in encode.
			loBits = (byte) ((this.buffer[pos + 2] ^ this.buffer[pos2]) << 4 & 0xF0 | ((this.buffer[pos + 3] ^ this.buffer[pos2+1]) >> 4 & 0xF));
			out[lengCounter] = loBits;
			lengCounter++;
			if( buffSize < hvalue ) buffSize = hvalue;
			pos2 = pos;
			pos = this.hash(this.buffer[pos], this.buffer[pos+1]);
			if( pos  >= remLength - 3 )
				return -1;
			hvalue = pos;
			if( buffSize < hvalue ) buffSize = hvalue;
		}
		//decoded buffer length
		return( lengCounter );
	}
}
