/*
 * Decodes one compressed 16x16 block into a WritableRaster, through the native Decode library when
 * it is loaded and otherwise in Java. On the Java path decodeMcu byte-swaps the input and
 * Huffman-decodes six or twelve 64-coefficient blocks with a JPEG-style bit reader. It then
 * restores DC differences, keeps each coefficient's low byte and scales it by per-quality shifts,
 * undoes a three-level sum and difference filter on each 8x8 block, lays out 16x16 Y, U and V
 * planes and converts them to three bytes per pixel. Stages share fields such as the bit-reader
 * state, mode444, quality, grayScale and outputBuffer, so an instance decodes one block at a time
 * and setters affect the next block.
 */
package com.jalvoro.javaclient.product.kvm;

import com.jalvoro.javaclient.ClientUtils;
import com.jalvoro.javaclient.ImageSink;
import com.jalvoro.javaclient.jni.Decode;

import java.awt.image.WritableRaster;

public final class JpegDecoder {

	// Different quantisation tables for different quality settings
    public static final int[][][] levelTable = new int[][][] 
    {
  		{{0, 0, 0}, {0, 0, 0}},
  		{{0, 0, 0}, {0, 0, 0}},
  		{{0, 0, 0}, {0, 17, 17}},
  		{{0, 0, 0}, {0, 17, 34}},
  		{{0, 0, 0}, {0, 17, 51}},
  		{{0, 0, 0}, {0, 17, 68}},
  		{{0, 0, 0}, {0, 34, 51}},
  		{{0, 0, 17}, {0, 17, 68}},
  		{{0, 0, 17}, {17, 17, 68}},
  		{{0, 0, 17}, {17, 34, 68}},
  		{{0, 17, 17}, {17, 34, 68}},
  		{{0, 17, 17}, {17, 34, 85}},
  		{{0, 17, 17}, {17, 51, 85}},
  		{{0, 17, 17}, {34, 51, 85}},
  		{{17, 34, 68}, {34, 51, 85}},
  		{{34, 51, 85}, {51, 68, 102}},
  		{{0, 0, 0}, {0, 0, 0}},
  		{{0, 0, 0}, {0, 0, 0}},
  		{{0, 0, 0}, {0, 0, 0}},
  		{{0, 0, 0}, {0, 0, 0}},
    };
    
    
    // Per-coefficient index into the shift table used by applyShifts
  	int[] coefShifts = new int[] 
     	{
  		0, 0, 
  		2, 2, 
  		4, 4, 4, 4,
  		
  		
		0, 1, 2, 2,
  		4, 4, 4, 4,
  		
		2, 2, 3, 3,
  		4, 4, 4, 4, 
  		
		2, 2, 3, 3,
  		4, 4, 4, 4,
  		 
		4, 4, 4, 4,
  		5, 5, 5, 5,
  		
		4, 4, 4, 4,
  		5, 5, 5, 5, 	
  		
		4, 4, 4, 4,
  		5, 5, 5, 5,
  		
		4, 4, 4, 4,
  		5, 5, 5, 5,	
  		};
  	
    
  	/**
  	 * Set by setStream to decodeFrame's byte-swapped copy of the input; readWord reads it four
  	 * bytes at a time at pos.
  	 */
  	private byte[] stream;		//JPEG stream to decode
  	/**
  	 * Byte offset of the next word to read; setStream leaves it at 8 after loading both halves of
  	 * the bit buffer, and each refill in consumeBits advances it by 4.
  	 */
  	private int pos;			//Current position

	/**
	 * Index 0 holds the luminance tables and index 1 the chroma tables; reset replaces them with
	 * freshly initialised objects.
	 */
	HuffmanTable[] dcTables;	//Precalculated Huffman tables
	HuffmanTable[] acTables;
  	/**
  	 * Holds the next 32 stream bits with the first bit at the top; the Huffman lookup arrays are
  	 * indexed by its top 16 bits.
  	 */
  	int bitBuffer;				//Bits in buffer
  	/**
  	 * Holds the bits that follow bitBuffer, left-aligned; only its top bitCount bits are valid.
  	 */
  	int bitBufferLow;			//Bits in buffer
  	/**
  	 * Counts the valid bits in bitBufferLow, not in bitBuffer; consumeBits reads a new word once
  	 * this drops to or below the number of bits being removed.
  	 */
  	int bitCount;				//How many bits in the buffer
  	/**
  	 * Entry n is -(2^n - 1), the amount readBits adds to an n-bit value whose top bit is clear.
  	 */
  	int[] extendOffsets;		//EXTEND table

  	/**
  	 * decodeMcu only raises width and height, to cover the furthest block decoded so far; reset
  	 * leaves them as they are.
  	 */
  	int width;					//Width of the current image
  	int height;					//Height of the current image

  	/**
  	 * Receives setStream's pos argument, which decodeFrame fills with the input length.
  	 */
  	int startOffset = -1;
  	/**
  	 * Starts at -1. decodeBlocks reads chroma from the stream only when this is 0, while
  	 * reconstructPlanes ignores chroma only when it is 1.
  	 */
  	int grayScale = -1; //Decide whether to decode color or gray-scale
  	/**
  	 * Stays null when the no-argument constructor is used.
  	 */
  	ImageSink sink = null;
  	int frameIndex = 0;
  	int pendingCount = 0;
    
    /**
     * Each pass flag runs its stage of decodeMcu when equal to 1: pass 1 decodes coefficients,
     * pass 2 runs the filter, pass 3 builds the planes and pixels.
     */
    int pass1Enabled = 1;
    int pass2Enabled = 1;
    /**
     * 1 means full chroma, with four blocks per plane (twelve in all); 0 means one chroma block
     * per plane (six in all), expanded 2x2 by expandChroma.
     */
    int mode444 = 1;
    /**
     * Passed to dequantizeBlocks and, through runFilterLoop, into the filterParameter slot of both
     * filter steps, where 7 turns off difference scaling.
     */
    int filterType = 2;
    int pass3Enabled = 1;
  	
  	/**
  	 * Used in place of the Java pipeline whenever Decode.loaded is true; the setters forward their
  	 * values to it in that case.
  	 */
  	Decode decoder;
  	
  	
  	// Preallocate buffers
  	byte[] tempBuffer = new byte[768<<2]; 
    /**
     * One int per pixel of a 16x16 block, row-major, as copied into the raster.
     */
    int[] pixels = new int[16*16];
    /**
     * 2560 bytes, room for twenty 64-coefficient blocks at two bytes each; decodeBlocks fills at
     * most twelve.
     */
    byte[] blockData = new byte[5 * 16 * 16 * 2];  
    static int[] zeroBuffer = 
    {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
    };
    
    
    /**
     * decodeCoefficients uses only the first 128 bytes (64 two-byte values) but clears all 1152 on
     * every call.
     */
    byte[] coefBuffer = new byte[1152];      
    
    /**
     * Maps a coefficient index to its position in the coefficient buffer.
     * Dimension: [64]
     */
    public static final int[] ZIGZAG = new int[] 
    {
        0, 1, 8, 9, 2, 3, 10, 11, 
        16, 17, 24, 25, 18, 19, 26, 27,
        4, 5, 6, 7, 12, 13, 14, 15, 
        20, 21, 22, 23, 28, 29, 30, 31,
        32, 33, 34, 35, 40, 41, 42, 43, 
        48, 49, 50, 51, 56, 57, 58, 59,
        36, 37, 38, 39, 44, 45, 46, 47, 
        52, 53, 54, 55, 60, 61, 62, 63
    };
  	

  	// Combine code length (high byte) and code offset (low byte) into a lookup index
  	int combine(int h, int l) 
    {
        if (l > 255 || l < 0)
        {
        	
        }
        
        // Puts the code length above an eight-bit offset, so symbol arrays are read in 256-entry
        // rows per length: length 3 with offset 2 gives index 770.
        return (h << 8) | l;
    }

  	//Initialize static Huffman tables (see JPEG specs)
	void initTables() {
		// Table 0 serves luminance blocks and table 1 serves both chroma planes, matching the
		// table argument decodeCoefficients receives.
		dcTables[0].init(HuffmanTable.DC_LUMA_BITS,
						 HuffmanTable.DC_LUMA_VALUES);
		acTables[0].init(HuffmanTable.AC_LUMA_BITS,
						 HuffmanTable.AC_LUMA_VALUES);
		dcTables[1].init(HuffmanTable.DC_CHROMA_BITS,
						 HuffmanTable.DC_CHROMA_VALUES);
		acTables[1].init(HuffmanTable.AC_CHROMA_BITS,
						 HuffmanTable.AC_CHROMA_VALUES);
	}
	/**
  	 * Create a new JPG decoder that belongs to the given image sink.
  	 *
  	 * @param sink The image sink of this decoder.
  	 */
  	public JpegDecoder(ImageSink sink) {
  		// The sink is only stored; reset then builds the Huffman tables and the EXTEND table so
  		// the decoder is usable at once.
  		this.sink = sink;
  		reset();
  	}
  	
  	/**
  	 * Create a new JPG decoder.
  	 */
  	 
  	public JpegDecoder() {
  		// Leaves sink null; decoding does not read it.
  		reset();
  	}
  	
  	/**
  	 * Reset all decoder fields.
  	 */
  	 
  	public void reset() {
		// Only the read position is reset; width, height, mode444, quality and grayScale keep
		// their values, and the bit buffer is loaded again by the next setStream.
		pos = 0;
		
  		//Setup Huffman tables
		dcTables = new HuffmanTable[2];
		dcTables[0] = new HuffmanTable();
		dcTables[1] = new HuffmanTable();
		acTables = new HuffmanTable[2];
		acTables[0] = new HuffmanTable();
		acTables[1] = new HuffmanTable();
		//Calculate the EXTEND table
		short i;
		// Each step adds 2^i - 2^(i+1) = -2^i, so entry n ends as -(2^n - 1): entries 1, 2 and 3
		// are -1, -3 and -7, and entry 16 is -65535.
		int accumulation = 0;
		extendOffsets = new int[17];
		extendOffsets[0] = 0;
		for (i = 0; i <= 15; i++) {
			accumulation =
				(1 << i) - (1 << (i + 1)) + accumulation;
			extendOffsets[i + 1] = accumulation;
		}
		
		//Prepare Huffman tables
		initTables();
  	}

    /**
     * Decode an Huffman encoded block.
     *
     * @param blockX Block x index, each block is 16x16 pixels.
     * @param blockY Block y index, each block is 16x16 pixels.
     * @param buffer The encoded block data.
     * @param length Length of the encoded block data.
     * @return always 0.
     */
    int decodeBlock(int blockX, int blockY, byte[] buffer, int length, WritableRaster raster) {
    	// The native path fills pixels directly. The Java path gives pixels a new array, decodes
    	// into tempBuffer as three bytes per pixel and unpacks the 768 bytes into 256
    	// little-endian 24-bit ints.
    	if (Decode.loaded) {  
            decoder.DecompressBlockVersionCpp(buffer,length,this.pixels); 
    	} else
    	{
            this.pixels = new int[16*16];
            this.decodeMcu(blockX,blockY, buffer,length,this.tempBuffer,this.tempBuffer.length);
            ClientUtils.readUint24LEArray(this.tempBuffer, this.pixels, this.pixels.length);      
    	}
                 
        // Pixels are placed at 16 times the block indexes, so block (2, 1) covers x 32..47 and y
        // 16..31.
        RasterUtil.copyPixels(raster,blockX * 16, blockY * 16, 16, 16, this.pixels);
        	   
        return 0;        
    }

    /* this is the new raw frame decoder */
    int decodeMcu(int startX, int startY, byte[] inputBuffer,int inputLength, byte[] outputBuffer,int outputLength) 	{

        int dumpWidth = 64;
        int dumpLevel = 2;
        int startingX  = startX * 16;
        int startingY = startY * 16;

        // adjust width & height based on Starting X & starting Y
        if (this.width < (startX+1) * 16)
        {
        	// The tracked image size grows to include this block's right and bottom edges; for
        	// startX 3 the width becomes at least 64.
        	this.width = (startX+1) * 16;
        }
        if (this.height < (startY+1) * 16)
        {
        	this.height =  (startY+1) * 16;
        }
        
        byte[] blockBuffer = new byte[3072];
        // A negative length, or one longer than the 3072-byte working copy or the given array,
        // returns 0 without writing outputBuffer, so decodeBlock then unpacks whatever tempBuffer
        // already held.
        if (inputLength < 0 || inputLength > blockBuffer.length || inputLength > inputBuffer.length)
        {
        	return 0;
        }
        System.arraycopy(inputBuffer, 0, blockBuffer, 0, inputLength);
                
        // A block is 16x16 pixels at three bytes each, so blockSize is 768; in subsampled mode
        // only 384 samples carry data (four Y blocks plus one U and one V block of 64).
        int bitsPerPixel = 24;
        int width = 16;
        int height = 16;
        int reducedWidth = width * (bitsPerPixel / 3);
        int blockSize=width * height*3;
        int sourceLength = blockSize;
        
        if (this.mode444==0)	
        	sourceLength = blockSize / 2;

        // transformBlock yields 16-bit little-endian coefficients; taking every even byte keeps
        // only each coefficient's low eight bits, for 768 coefficients, that is twelve blocks of
        // 64.
        if (this.pass1Enabled == 1) 
         {  
        	byte[] outBuffer = new byte[3072];
            this.transformBlock(blockBuffer,inputLength, outBuffer, 3072);
       	    
            for (int i = 0; i < 768; i++) 
            {
                blockBuffer[i] = outBuffer[2* i];
            }

            RasterUtil.paintBytes(blockBuffer, 0, 768, dumpWidth, dumpLevel);
         }
           
        // countY is 256 luminance samples; in subsampled mode each chroma plane has a quarter of
        // that, 64.
        int countY=blockSize / 3;
        int countU=blockSize / 3;
        int countV=blockSize / 3;
        
        if (this.mode444 == 0) 	    	  
        {
        	countU/=4;
        	countV/=4;
        }
        
        int dequantDumpLevel = 2;
    	byte[] buffer2 = new byte[3072];
    	// Mode 0 selects per-quality shift scaling, and the layout argument is 0 for twelve blocks
    	// and 1 for six, matching what decodeBlocks produced.
    	this.dequantizeBlocks(blockBuffer,sourceLength,buffer2,sourceLength,0,this.mode444 == 1 ? 0 : 1,this.filterType);
    	// dequantizeBlocks writes the first sourceLength bytes; the bytes copied after them are
    	// buffer2's initial zeros.
    	System.arraycopy(buffer2,0, blockBuffer, 0,sourceLength * 2);
        RasterUtil.paintBytes(blockBuffer, 0, sourceLength * 2, dumpWidth, dequantDumpLevel);

        int planeDumpLevel = 1;
        
        if (this.pass2Enabled ==1)
        {
        	byte[] filtered = new byte[3072];
        	// Each chunk is one 8x8 block of 64 one-byte samples, twelve in full-chroma mode and
        	// six in subsampled mode, processed in block order.
        	int chunkLength = countY / 4;
        	int chunkTotal;
        	if (this.mode444 == 1) {
        		chunkTotal = 12;
        	} else {
        		chunkTotal = 6;
        	}
        	
        	// filter each 8x8 chunk separately
        	for (int chunk = 0; chunk < chunkTotal; chunk++) {
        		// The chunk is copied out because runFilter works from offset 0 and rewrites its
        		// input array between steps.
        		byte[] chunkIn = new byte[chunkLength];
        		System.arraycopy(blockBuffer, chunkLength * chunk, chunkIn, 0, chunkIn.length);
        		byte[] chunkOut = new byte[chunkLength];
        		// Width, height and row stride are 8, and size 8 runs the filter at 2x2, 4x4 and
        		// 8x8; the 1 and filterType reach predictBlocks as its a and filterParameter.
        		this.runFilter(0, chunkIn, chunkLength, chunkOut, chunkLength, width / 2, height / 2, width / 2, height / 2, 1, this.filterType);
        		System.arraycopy(chunkOut, 0, filtered, chunkLength * chunk, chunkOut.length);
        	}
        	// Writes back exactly sourceLength bytes, which equals chunkTotal * 64.
        	System.arraycopy(filtered, 0, blockBuffer, 0, sourceLength);
        }
    		
    	// Pass 3 first turns the block-ordered samples into three 16x16 planes at offsets 0, 256
    	// and 512 of outputBuffer, then interleaves them into three bytes per pixel.
    	if (pass3Enabled==1)
    	{
    		// so outputbuffer is a load of y followed by a load of u and then a load of v.
    		if (this.mode444 == 1) 
    		{
    		 this.rearrangeBlocks(blockBuffer,blockSize,outputBuffer,blockSize,bitsPerPixel,width,height);
    		}
    		else
    		{
    			expandChroma(blockBuffer,sourceLength,outputBuffer,blockSize,bitsPerPixel,width,height);
    		}
    		
    		// reconstructPlanes must read from a different array than it writes, because pixel k's
    		// output bytes at 3k would overwrite Y and then U samples it has not read yet.
    		System.arraycopy(outputBuffer,0, blockBuffer,0, blockSize);
    		RasterUtil.paintBytes(blockBuffer, 0, blockSize, dumpWidth, planeDumpLevel);      

    		this.reconstructPlanes(blockBuffer,blockSize,outputBuffer,blockSize,bitsPerPixel,false);
    		
    		RasterUtil.paintBytes(outputBuffer, 0, 768, dumpWidth, 2);      
    	}
       
        // Always returns 0, whether or not any pass ran.
        return 0;
    }


    int setStream(byte[] stream, int pos, int length) 
    {
        // Needs at least eight bytes at the start of stream; reading always begins at byte 0,
        // since pos only sets startOffset.
        this.stream = stream;
        this.startOffset = pos;
        this.pos = 0;

        //Initialize bit buffer
        this.bitBuffer = readWord();
        this.pos+=4;
        this.bitBufferLow = readWord();
        this.pos+=4;
        bitCount = length;

        return 0;
    }
    
    public void setFlags(int flags)
    {
    	// Bit 7 set selects subsampled chroma (mode444 0); clear selects full chroma (mode444 1).
    	int i = (flags &0x80)>>>7;
    	
  	  	setMode444((i==1) ?0 : 1);
  	  	
  	  	 // The low seven bits carry quality; only 20 through 95 change it, mapped by i / 5 - 4, so
  	  	 // 20 gives 0, 57 gives 7 and 95 gives 15, while other values keep the current quality.
  	  	 i = flags &0x7f;
		    		
  	  	if (i>=20 && i<=95)
  	  	setQuality(i / 5-4);
  	  	
    }
    
    public void setQuality(int q)
    {
    	// The Java path keeps quality within 0..15, which keeps levelTable row 15 - quality in
    	// range; when loaded, the native decoder is passed q as given.
    	if (q >=0 && q<=15)
    	{
    		this.quality = q;
    	}
    	    	
    	 if (Decode.loaded)
    	 	{
    	        decoder.SetQuality(q);                    
    	 	}
    }
    
    public void setMode444(int state)
    {
        // mode444 is read on every decodeMcu and transformBlock call, so a change applies from the
        // next block on.
        this.mode444 = state;
        
        if (Decode.loaded) {
            decoder.set444Mode(state);                    
        }
    }
    
    public void setReserved(int reserved)
    {
    	
    }
    
    public void setGrayScale(int grayScale) {
        // No change of state.
        if (this.grayScale==grayScale) return;
        
        this.grayScale=grayScale;
            
        // The native decoder hears only of real changes, because equal values return before this
        // point.
        if (Decode.loaded){
            decoder.SetGrayScaleFlag(grayScale);	    		
        }
        
    }
    
    
        
	/**
   	 * Decode the coefficient blocks of one macro block into the output buffer.
   	 * 
     * @param subsampling 1 for YUV411, 3 for YUV444, otherwise one block per plane.
     * @param coefficientSize Number of bytes per stored coefficient.
   	 */
    public void decodeBlocks(int subsampling, int coefficientSize) {  
    	try 
    	{ 
        // blockData is cleared for each macro block, so block slots not written below read as
        // zero.
        ClientUtils.fillBytesByDoubling(blockData, 0, blockData.length, (byte) 0);

        int total=0;
        int blockIndex = 0;

        // Subsampling 1 and 3 both carry four luminance blocks covering 16x16 pixels; any other
        // value decodes a single luminance block.
        int lumaBlocks;
        if (subsampling != 1 && subsampling != 3) {
        	lumaBlocks = 1;
        } else {
        	lumaBlocks = 4;
        }
        
        // Decode the luminance blocks first
        for (int blockY = 0; blockY < lumaBlocks; blockY++, blockIndex++) 
        {
            // Each call decodes the next block from the shared bit reader into coefBuffer, so
            // blocks must follow stream order: luminance, then every Cb block, then every Cr
            // block.
            decodeCoefficients(0, 0);
            total+= 64 * coefficientSize;

            // Copy into blockData 
            System.arraycopy(this.coefBuffer,0,this.blockData,blockIndex * 64 * coefficientSize,64 * coefficientSize);
        }

        // One chroma block per plane, or four for subsampling 3, giving 4+1+1 = 6 or 4+4+4 = 12
        // blocks in all.
        int chrominanceCount=1;
                
        if (subsampling==3) 
        {
        	chrominanceCount = 4;
        }
       
            // Chroma bits are read only when grayScale is exactly 0; at its initial -1 and at 1 no
            // chroma bits are consumed and every chroma byte is set to 0x80.
            if (this.grayScale==0) {
                for (int cb = 0; cb < chrominanceCount; cb++, blockIndex++) {
                    // Cb and Cr both use Huffman table pair 1, as does any table value other than
                    // 0.
                    decodeCoefficients(1, 1);
                    total+= 64 * coefficientSize;
                    System.arraycopy(this.coefBuffer,0, this.blockData,blockIndex * 64 * coefficientSize, 64 * coefficientSize);
                }                                               
                               
                for (int cr = 0; cr < chrominanceCount; cr++, blockIndex++) 
                {
                    decodeCoefficients(2, 2);
                    total+= 64 * coefficientSize;
                    System.arraycopy(this.coefBuffer,0, this.blockData,blockIndex * 64 * coefficientSize, 64 * coefficientSize);
                }                               
            } else {
              for (int cb = 0; cb < chrominanceCount; cb++, blockIndex++) {
                  total+= 64 * coefficientSize;
                  //Clear to grayscale the color. Can be optimized
                  ClientUtils.fillBytesByDoubling(blockData, blockIndex * 64 * coefficientSize, 64 * coefficientSize, (byte) -128);
              }
              
              for (int cr = 0; cr < chrominanceCount; cr++, blockIndex++) {
                  total+= 64 * coefficientSize;
                  //Clear to grayscale the color. Can be optimized
                  ClientUtils.fillBytesByDoubling(blockData, blockIndex * 64 * coefficientSize, 64 * coefficientSize, (byte) -128);
              }
            }

        // numblocks matches the blocks written above; for subsampling other than 1 or 3 there is
        // one luminance and two chroma blocks, hence 3.
        int numblocks = 3;
        String x="";
    	
        if (subsampling == 1)
        {
        	numblocks = 6;
        	x = String.format("\n YUV411:\n");
        }
        else if (subsampling == 3)
        {
            numblocks = 12;
            x = String.format("\n YUV444:\n");
        }
                
        RasterUtil.debugLog(x,2);
        
        // Copy it to the draw buffer
        System.arraycopy(this.blockData,0,this.outputBuffer,0, 64 * numblocks * coefficientSize);                	
                
    	int g=3;
    	} 
    	catch (Exception e)
    	{
    	 // Any exception, such as reading past the end of the stream, ends here and the method
    	 // returns normally; outputBuffer keeps its previous contents because the copy into it is
    	 // the last step.
    	 StackTraceElement stackTraceElements[] =  e.getStackTrace();
 
    	String x  = "exception: cause " + e.getCause() + " at " + stackTraceElements[0].getClassName() + "/" +stackTraceElements[0].getMethodName() + ":" + stackTraceElements[0].getLineNumber();
    	}
    }

    int decodeCoefficients(int table,int component)
    {
        // Each coefficient is stored as a 16-bit little-endian value, so element n sits at byte
        // 2n.
        int elementSize = 2;
        int delta;
        int blockIndex;
        int huffmanWord;
        int symbolBit;

    	// Clearing all of coefBuffer keeps coefficients skipped by runs or an end-of-block at
    	// zero.
    	ClientUtils.fillBytesByDoubling(this.coefBuffer, 0, this.coefBuffer.length, (byte) 0);

        //Look up the corresponding tables
        // DC Huffman
        int[] dcHuffmanLookup;
        int[] dcHuffmanMinCode;
        int[] dcHuffmanSymbolIndex;
        
        //  AC Huffman (higher frequency)
        int[] acHuffmanLookup;
        int[] acHuffmanMinCode;
        int[] acHuffmanSymbolIndex;
        
        // Table 0 picks the luminance tables; every other value picks table 1.
        if (table == 0) 
        {
        	dcHuffmanLookup = this.dcTables[0].lookup;
            dcHuffmanMinCode = this.dcTables[0].minCodes;
            dcHuffmanSymbolIndex = this.dcTables[0].symbols;
        }
        else
        {
        	dcHuffmanLookup = this.dcTables[1].lookup;
            dcHuffmanMinCode = this.dcTables[1].minCodes;
            dcHuffmanSymbolIndex = this.dcTables[1].symbols;
        }
        
        blockIndex = 0;
        //Read the DC Huffman value
        int codeLength = dcHuffmanLookup[this.bitBuffer >>> 16];
        huffmanWord = this.peekBits(codeLength);
        //Consume the bits of the read code
        this.consumeBits(codeLength);
        // The symbol index is the code's distance from the first code of its length, packed with
        // that length by combine; a DC symbol is the count of extra bits that follow.
        symbolBit = dcHuffmanSymbolIndex[this.combine(codeLength,
                                                      (huffmanWord & 0xFFFF) -
                                                      dcHuffmanMinCode[codeLength])];
        
        //  Read the DC bit difference v from the stream (see JPEG specs),
        //if the uppermost bit is 0, v is negative 
        if (symbolBit > 0) 
        {
            // readBits turns the extra bits into a signed value; three bits 010 become 2 - 7 = -5,
            // while 110 stays 6.
            huffmanWord = this.readBits(symbolBit);
        }
        delta = huffmanWord;
        
        if (this.coefBuffer.length > 0) 
        {
            // The stored DC value is a difference from the previous block's DC; transformBlock
            // adds the predecessor back later.
            this.storeValue(this.coefBuffer, 0, (delta & 0xFFFF),elementSize);
        }

        //Select AC Huffman tables depending on the component type
        if (table == 0) 
        {
            acHuffmanLookup = this.acTables[0].lookup;
            acHuffmanMinCode = this.acTables[0].minCodes;
            acHuffmanSymbolIndex = this.acTables[0].symbols;
        } 
        else 
        {
            acHuffmanLookup = this.acTables[1].lookup;
            acHuffmanMinCode = this.acTables[1].minCodes;
            acHuffmanSymbolIndex = this.acTables[1].symbols;
        }
        
        // AC coefficients occupy positions 1 to 63.
        blockIndex = 1;
        do 
        {
            //Read the AC Huffman value and calculate the offsets (see spec)
            int acCodeLength = acHuffmanLookup[this.bitBuffer >>> 16];
            // Because >>> binds more loosely than - and & more loosely than >>>, this is the top
            // acCodeLength bits of bitBuffer masked to 16 bits.
            short l = (short) (this.bitBuffer >>> 32 - acCodeLength & 0xFFFF);
            this.consumeBits(acCodeLength);
            
            symbolBit = acHuffmanSymbolIndex[this.combine(acCodeLength,
                                                          (l & 0xFFFF) -
                                                          acHuffmanMinCode[acCodeLength])];
            // An AC symbol packs a zero-run length in its high nibble and the value's bit size in
            // its low nibble; symbol 0x32 skips three positions and then reads a 2-bit value.
            int r = symbolBit & 0x0F;
            int bitIndex = symbolBit >> 4;
            // If r is 0 and bitIndex is 15, there are 16 additional 0s;
            // if r is 0 otherwise, all values for this block have been decoded.
            if (r == 0) 
            {
            	// Finished early
                if (bitIndex != 15) 
                {
                    break;
                }
                // Symbol 0xF0 skips sixteen zero coefficients; the loop condition stops decoding
                // once that reaches 64.
                blockIndex+= 16;
            } else 
            {
                //Sequence of 0s detected, increase the position
                blockIndex+= bitIndex;
                //use readBits to read r bits and convert the result
                short value = this.readBits(r);
                // The value's bits are consumed before this bound check, so a run past position 63
                // still advances the reader. Positions pass through ZIGZAG before storage:
                // position 2 lands at element 8, byte 16 of coefBuffer.
                if (blockIndex >= ZIGZAG.length)
                {
                    break;
                }
                //Store the current value and consider the  zigzag order
                this.storeValue(this.coefBuffer, ZIGZAG[blockIndex], (value & 0xFFFF),elementSize);
                blockIndex++;
            }
        } 
        while (blockIndex < 64);

       return 0;
    }
    
	
    private void storeValue(byte[] startBuffer,int bufferIndex,int value,int elementSize)
    {
        // Truncates value to 16 bits and writes it little-endian at byte bufferIndex *
        // elementSize; two bytes are written whatever elementSize is.
        ClientUtils.writeUint16LE(startBuffer, bufferIndex * elementSize, (short) (value & 0xFFFF));      
        
    	int offset = bufferIndex * elementSize;
    }
    
  	/**
   	 * Update the bit buffer by removing the specified number of bits.
   	 * This method also refills the bit buffer from the stream
   	 * if necessary.
   	 *
   	 * @param bitCountToUse the number of bits to remove
   	 */
	private final void consumeBits(int bitCountToUse) {
		int x=0;
		 // A new 32-bit word is read when bitBufferLow holds no more bits than are removed. With 5
		 // valid bits and 8 to remove, bitBuffer gains those 5 bits and the first 3 of the new
		 // word, bitBufferLow becomes the word shifted left 3, and 29 bits remain.
		 if (this.bitCount<=bitCountToUse)
	     {
	            x = readWord();
	            this.pos+=4;
	            
	            // get the leftover bits
	            bitBuffer = (bitBuffer << bitCountToUse) | ((bitBufferLow |  (x>>> bitCount))>>> (32 -bitCountToUse));
	            bitBufferLow = (x << (bitCountToUse-bitCount));
	            bitCount = bitCount +32 - bitCountToUse;
	      }
		 else
		 {
             // Without a refill, the top bitCountToUse bits of bitBufferLow move into the bottom
             // of bitBuffer. These formulas assume 1..31 bits, since Java uses only the low five
             // bits of a shift distance.
             bitBuffer = (bitBuffer << bitCountToUse) |
             		bitBufferLow >>> (32-bitCountToUse);
             bitBufferLow= bitBufferLow << bitCountToUse;
             bitCount -= bitCountToUse;             
		 }
	}
	
	
	/**
	 * Read a little-endian 32 bit word at the current stream position.
	 */
	 
    public final int readWord()
    {
        // On decodeFrame's byte-swapped buffer this little-endian read gives the stream's original
        // four bytes in big-endian order, placing the first stream byte in the top eight bits.
        // Java throws ArrayIndexOutOfBoundsException once pos + 3 passes the end of stream.
        int retVal =  (this.stream[this.pos + 0] & 0xff) |
        ((this.stream[this.pos + 1] << 8) & 0xff00) |
        ((this.stream[this.pos + 2] << 16) & 0xff0000) |
        ((this.stream[this.pos + 3] << 24) & 0xff000000);
    
        return retVal;

    }
    
  	/**
   	 * Read bits from the bit buffer and extend them to a signed value.
   	 *
   	 * @return the bits read from the bit buffer.
   	 */
	private final short readBits(int numberOfBits) {
		// Takes the top numberOfBits bits of bitBuffer before removing them; for 1..16 bits the
		// 0xFFFF mask leaves the value unchanged.
		int val = bitBuffer >>> 32 - (numberOfBits);
		val &= 0xFFFF;
		// a clear top bit marks a negative value
		if ((val & (1 << (numberOfBits - 1))) == 0) {
			// Adding -(2^n - 1) maps 0..2^(n-1)-1 onto -(2^n - 1)..-2^(n-1); with n 4, bits 0011
			// become 3 - 15 = -12, and the 16-bit mask keeps the two's-complement pattern for the
			// short cast.
			val = (short)(val + extendOffsets[numberOfBits]);
			val = val & 0xFFFF;
		}
		// Bits are consumed only after the value is taken, because consumeBits shifts them out of
		// bitBuffer.
		consumeBits(numberOfBits);
		return (short) val;
	}
	
	  	/**
   	 * Read the specified number of bits from the buffer, but
   	 * does not remove them from the buffer.
   	 *
     * @return the bits read
   	 */
	 
	private final short peekBits(int numberOfBits) {
		// Leaves the bits in place; decodeCoefficients removes them afterwards with consumeBits.
		return (short) (bitBuffer >>> (32 - (numberOfBits)));
	}   

  int rearrangeBlocks(byte[] inBuffer, int inLength, byte[] outBuffer, int outLength, int bitsPerPixel, int blockWidth,int blockHeight){          
            
            // With 24 bits per pixel and a 768-byte input each plane is 256 bytes, so U starts at
            // 256 and V at 512 in both input and output.
            int bytesPerPixel = bitsPerPixel / 8;
            int uPlane = inLength / bytesPerPixel;
            int vPlane = inLength / bytesPerPixel * 2;
            
            byte[] temp = new byte[4];
            
            // Input is read in sequence as four 8x8 blocks per plane, ordered top-left, top-right,
            // bottom-left, bottom-right and row-major within each; the yIn, uIn and vIn cursors
            // carry on from one quadrant loop to the next.
            int yIn = 0;
            int uIn = uPlane;
            int vIn = vPlane;
            
            // top left quadrant
            int yOut = 0;
            int uOut = uPlane;
            int vOut = vPlane;
            // Each 8-byte block row goes into a 16-byte plane row, hence the output step of 16
            // against an input step of 8.
            for (int row = 0; row < 8; row++)
            {
                System.arraycopy(inBuffer,yIn, outBuffer,yOut,8);
                yOut+=16;
                yIn+=8;
                System.arraycopy(inBuffer,uIn, outBuffer,uOut,8);
                uOut+=16;
                uIn+=8;
                System.arraycopy(inBuffer,vIn, outBuffer,vOut,8);
                vOut+=16;
                vIn+=8;
            }
    
            // top right quadrant
            yOut = 8;
            uOut = uPlane + 8;
            vOut = vPlane + 8;
            for (int row = 0; row < 8; row++)
            {
                System.arraycopy(inBuffer,yIn, outBuffer,yOut,8);
                yOut+=16;
                yIn+=8;
                System.arraycopy(inBuffer,uIn, outBuffer,uOut,8);
                uOut+=16;
                uIn+=8;
                System.arraycopy(inBuffer,vIn, outBuffer,vOut,8);
                vOut+=16;
                vIn+=8;
            }
                         
            // bottom left quadrant
            yOut = 128;
            uOut = uPlane + 128;
            vOut = vPlane + 128;
            for (int row = 0; row < 8; row++)
            {
                System.arraycopy(inBuffer,yIn, outBuffer,yOut,8);
                yOut+=16;
                yIn+=8;
                System.arraycopy(inBuffer,uIn, outBuffer,uOut,8);
                uOut+=16;
                uIn+=8;
                System.arraycopy(inBuffer,vIn, outBuffer,vOut,8);
                vOut+=16;
                vIn+=8;
            }
                         
            // bottom right quadrant
            yOut = 136;
            uOut = uPlane + 128 + 8;
            vOut = vPlane + 128 + 8;
            for (int row = 0; row < 8; row++)
            {
                System.arraycopy(inBuffer,yIn, outBuffer,yOut,8);
                yOut+=16;
                yIn+=8;
                System.arraycopy(inBuffer,uIn, outBuffer,uOut,8);
                uOut+=16;
                uIn+=8;
                System.arraycopy(inBuffer,vIn, outBuffer,vOut,8);
                vOut+=16;
                vIn+=8;
            }
                   
        return inLength;
    }    
    
  	/**
   	 * Rearrange the luminance blocks and upsample the subsampled
   	 * chrominance planes to the full block size.
   	 */
    int expandChroma(byte[] inBuffer, int inLength, byte[] outBuffer, int outLength, int bitsPerPixel, int blockWidth, int blockHeight) {
        int bytesPerPixel = bitsPerPixel / 8;
        // With sourceLength 384 as input, inLength * 2 / 3 is 256, so the U and V output planes
        // start at 256 and 512 as in rearrangeBlocks, while the single input U block sits at 256
        // and the V block at 320.
        int uOut = inLength * 2 / bytesPerPixel;
        int vOut = inLength * 2 / bytesPerPixel * 2;
        int uPlane = inLength * 2 / bytesPerPixel;
        int vPlane = inLength * 2 / bytesPerPixel + inLength * 2 / bytesPerPixel / 4;
        byte[] temp = new byte[4];
        int uIn = uPlane;
        int vIn = vPlane;
        int yIn = 0;

        // top left quadrant
        int yOut = 0;
        // Luminance is laid out exactly as rearrangeBlocks does it.
        for (int row = 0; row < 8; row++) {
            System.arraycopy(inBuffer, yIn, outBuffer, yOut, 8);
            yOut += 16;
            yIn += 8;
        }
        // top right quadrant
        yOut = 8;
        for (int row = 0; row < 8; row++) {
            System.arraycopy(inBuffer, yIn, outBuffer, yOut, 8);
            yOut += 16;
            yIn += 8;
        }
        // bottom left quadrant
        yOut = 128;
        for (int row = 0; row < 8; row++) {
            System.arraycopy(inBuffer, yIn, outBuffer, yOut, 8);
            yOut += 16;
            yIn += 8;
        }
        // bottom right quadrant
        yOut = 136;
        for (int row = 0; row < 8; row++) {
            System.arraycopy(inBuffer, yIn, outBuffer, yOut, 8);
            yOut += 16;
            yIn += 8;
        }

        // each chroma sample covers a 2x2 pixel square
        for (int y = 0; y < blockHeight; y += 2) {
            for (int x = 0; x < blockWidth; x += 2) {
                outBuffer[uOut + x] = inBuffer[uIn];
                outBuffer[uOut + x + 1] = inBuffer[uIn];
                outBuffer[uOut + x + blockWidth] = inBuffer[uIn];
                outBuffer[uOut + x + blockWidth + 1] = inBuffer[uIn];
                outBuffer[vOut + x] = inBuffer[vIn];
                outBuffer[vOut + x + 1] = inBuffer[vIn];
                outBuffer[vOut + x + blockWidth] = inBuffer[vIn];
                outBuffer[vOut + x + blockWidth + 1] = inBuffer[vIn];
                uIn++;
                vIn++;
            }
            // The output moves down two 16-byte rows per input row of eight samples.
            uOut += blockWidth * 2;
            vOut += blockWidth * 2;
        }
        return inLength;
    }
    
    public int transformBlock(byte[] coefficients, int coefLength,byte[] outBuffer,int outLength ) {
        int result = 0;
        
        byte[] g;

        // passes becomes decodeBlocks' subsampling value: 3 yields twelve blocks (4 Y, 4 Cb, 4 Cr)
        // and 1 yields six (4 Y, 1 Cb, 1 Cr).
        int passes = 1;
        
        if (this.mode444==1)	
        	passes=3;

        // g is the shared outputBuffer field, so outLength may not exceed its 24576 bytes.
        g = this.decodeFrame(coefficients,coefLength, passes,2);
        
        System.arraycopy(g,0,outBuffer,0,outLength);

        // Undo the differential coding of the DC coefficients
        if (this.mode444==0)
        {
        // Byte offsets are twice element indexes: 512 and 640 are the first coefficients of blocks
        // 4 and 5 (Cb and Cr), and 0, 128, 256, 384 those of luminance blocks 0 to 3; Cr's DC
        // gains Cb's, and each later luminance DC gains the one before it.
        ClientUtils.writeUint16LE(outBuffer, 640, (short) (ClientUtils.readUint16LE(outBuffer, 640) + ClientUtils.readUint16LE(outBuffer, 512)));                            

        // Order matters because each sum uses the already-restored predecessor: differences 10, 3,
        // -2, 5 become 10, 13, 11, 16.
        ClientUtils.writeUint16LE(outBuffer, 128, ClientUtils.readUint16LE(outBuffer, 128) + ClientUtils.readUint16LE(outBuffer, 0));                            
        
        ClientUtils.writeUint16LE(outBuffer, 256, ClientUtils.readUint16LE(outBuffer, 256) + ClientUtils.readUint16LE(outBuffer, 128));                                    

        ClientUtils.writeUint16LE(outBuffer, 384, ClientUtils.readUint16LE(outBuffer, 384) + ClientUtils.readUint16LE(outBuffer, 256));                   
        }
        else
        {
        	// In full-chroma mode each plane's group of four blocks is restored on its own,
        	// starting at elements 512 (Cr), 256 (Cb) and 0 (Y); the first block of each group
        	// keeps its decoded value.
        	int yIndex = 512;
        	// one for each chunk
        	
            for (int chunk = 0; chunk < 3; chunk++) {
                switch (chunk) {
                case 0:
                	yIndex = 512;
                    break;
                case 1:
                	yIndex = 256;
                    break;
                case 2:
                	yIndex = 0;
                    break;
                default:
                    break;
                }
                
    	        // (yIndex + 64) * 2 is the byte offset of the group's second DC; the three updates
    	        // must run in this order, as in the subsampled case.
    	        ClientUtils.writeUint16LE(outBuffer, (yIndex+64) * 2, (short) (ClientUtils.readUint16LE(outBuffer, (yIndex+64) * 2) + ClientUtils.readUint16LE(outBuffer,(yIndex+0) *2)));                            
    	        ClientUtils.writeUint16LE(outBuffer, (yIndex+128) * 2, ClientUtils.readUint16LE(outBuffer, (yIndex+128) * 2) + ClientUtils.readUint16LE(outBuffer, (yIndex+64) * 2));                            
    	        ClientUtils.writeUint16LE(outBuffer, (yIndex+192) * 2, ClientUtils.readUint16LE(outBuffer, (yIndex+192) * 2) + ClientUtils.readUint16LE(outBuffer, (yIndex+128) * 2));                                    
            }
          }
        
         return result;
    }

    /**
     * decodeBlocks writes its result here and decodeFrame returns this same array each time, so
     * callers copy it before the next decode.
     */
    byte[] outputBuffer = new byte[6*4096];
    
    //Byte-swap the input words and decode one macro block from them.
    public byte[] decodeFrame(byte[] inBuffer, int inputLength,
    		int mode,int coefficientSize) {
        // The 3840-byte local buffer bounds the accepted input; longer input returns outputBuffer
        // unchanged from the previous block.
        byte[] buffer=new byte[3840];		

        if (inputLength > 3840) 
        {
        	return this.outputBuffer;
        }

		String x = "";
			
        // Reverses each 4-byte group, so bytes 11 22 33 44 become 44 33 22 11 and readWord's
        // little-endian read yields the original bytes in big-endian order; a length that is not a
        // multiple of four still reads a full final group.
        for (int counter = 0; counter < inputLength; counter+=4) 
        {       
       		int value =  ClientUtils.readInt32LE(inBuffer, counter);
       		ClientUtils.writeInt32LE(buffer, counter,  (value >>> 24) | ((value & 0x00ff0000) >>> 8)| ((value & 0x0000ff00) << 8)| ((value ) << 24));
        }
        
        // The input length goes into setStream's pos, which only sets startOffset, and 32 marks
        // the second preloaded word as fully valid.
        this.setStream(buffer, inputLength, 32);

        this.noteShort((short) 0);
        
        // mode becomes decodeBlocks' subsampling value and coefficientSize the bytes per stored
        // coefficient.
        decodeBlocks(mode,coefficientSize);

        return this.outputBuffer;
    }
    
    
    /**
     * Hook for JPEG markers; does nothing.
     * @param marker One of the JPEG chunk start markers.
     */
	
	private void noteShort(short marker) {
	}

    /**
     * 1 makes runFilterLoop run the vertical step and lets predictBlocks read the right half of
     * each region as signed bytes; any other value runs only the horizontal step.
     */
    int signedChroma = 1;

    
    int runFilter(
            int reserved, byte[] input, int inLength, byte[] output, int outLength,
            int width, int height, int columns, int size, int filterParameter,int filterType) {
    	// Delegates directly; the result is always 0.
    	int ret = this.runFilterLoop(reserved, input, inLength, output, outLength, width, height, columns, size, filterParameter,filterType);
    	
        return ret;
    }

    
    private int runFilterLoop(int reserved, byte[] input, int inLength, byte[] output, int outLength,
            int width, int height, int columns, int size, int filterParameter,int filterType)
    {
        int ret = 0;
        // With size 8 the divisor goes 4, 2, 1, so the steps handle regions 2, 4 and then 8
        // samples a side, each level building on the one before.
        int divisor = size / 2;

        // Starting output as a copy keeps the samples outside the current region, which the steps
        // do not write.
        System.arraycopy(input, 0, output, 0, inLength);
        
        while (divisor >= 1) {
            if (this.signedChroma == 1) {
                // Arguments map by position: width becomes c (the row stride), size / divisor
                // becomes both blockCount and b, filterParameter becomes a (samples per pair), and
                // filterType becomes filterParameter.
                this.predictBlocks(
                    input, inLength, output, inLength,
                    width, height, size / divisor, size / divisor, filterParameter,filterType);
            }

        	// Each step reads input and writes output, so copying back makes the next step see the
        	// updated samples; doing it in one array would overwrite samples not yet read.
        	System.arraycopy(output,0, input,0,inLength);
        	
            this.predictBlocksSub(
                input, inLength, output, inLength, width,
                height, size / divisor, size / divisor, filterParameter,filterType);

            System.arraycopy(output,0, input,0,inLength);
            divisor >>= 1;
        }
        
        return ret;
    }
    
    /**
     * Reconstruct the sample pairs of the vertical filter step.
     */
    private int predictBlocks(
        byte col[], int colLength, byte col2[], int col2Length,
        int c, int height, int blockCount, int b, int a, int filterParameter
    ) {
        int ret = 0;
        int six = (blockCount * a) / 2;

        int filterParam;
        // Difference scaling depends on blockCount and filterParameter: none below 4 or for 7;
        // under 5, a left shift of blockCount / 4 + parameter capped at 4; 5 and 6 select fixed
        // ratios. blockCount 8 with parameter 3 gives min(2 + 3, 4) = 4.
        if (blockCount < 4) {
            filterParam = 0;
        } else if (filterParameter == 7) {
            filterParam = 0;
        } else {
            int boosted = blockCount / 4 + filterParameter;
            filterParam = (filterParameter < 5) ? ((boosted > 4) ? 4 : boosted) : filterParameter;
        }
        
        // noPrediction starts true, which turns off scaling whatever the parameters.
        if (this.noPrediction) {
            filterParam = 0;
        }
        
        // With c 8 and a 1, column q's base values are rows 0..b/2-1 from offset q and its
        // differences are rows b/2..b-1 from q + 4b; each base and difference pair produces output
        // rows 2y and 2y+1.
        for (int q = 0; q < blockCount; ++q) {
            int k2 = q * a;
            int k1 = k2 + c * a;
            int i2 = q * a;
            int i1 = i2 + c * a * b / 2;
            
            for (int y = 0; y < b / 2; ++y) {
                for (int w = 0; w < a; ++w) {
                    // Masking with 0xFFFF and casting to short keeps the byte's sign, so the
                    // difference is always signed.
                    short v2 = (short) (col[i1 + w] & 0xFFFF);
                    short b1;
                    // upper half holds signed values
                    if (this.signedChroma == 1 && q >= blockCount / 2) {
                        b1 = (short) col[i2 + w];
                    } else {
                        b1 = (short) (col[i2 + w] & 0xFF);
                    }
                    
                    if (filterParam != 0) {
                        if (filterParam < 5) {
                            // Shifting by 1..4 multiplies the difference by 2..16; 5 and 6 scale
                            // by 4/3 and 10/9, with integer division truncating toward zero.
                            v2 <<= filterParam;
                        } else if (filterParam == 5) {
                            v2 = (short) (v2 * 4 / 3);
                        } else if (filterParam == 6) {
                            v2 = (short) (v2 * 10 / 9);
                        }
                    }
                    if (v2 > (short) (col[i2 + w] & 0xFF)) {
                    }                    
                    // The pair is base plus and minus the difference: base 100 with difference 20
                    // gives 120 and 80.
                    short a0 = (short) (b1 + v2);
                    short a2 = (short) (b1 - v2);
                    
                    // Signed regions clamp to -128..127 and unsigned ones to 0..255, so the stored
                    // bytes never wrap.
                    if (this.signedChroma == 1 && q >= blockCount / 2) {
                        if (a0 < -128) {
                            a0 = -128;
                        }
                        if (a2 < -128) {
                            a2 = -128;
                        }
                        if (a0 > 127) {
                            a0 = 127;
                        }
                        if (a2 > 127) {
                            a2 = 127;
                        }
                    } else {
                        if (a0 < 0) {
                            a0 = 0;
                        }
                        if (a2 < 0) {
                            a2 = 0;
                        }
                        if (a0 > 255) {
                            a0 = 255;
                        }
                        if (a2 > 255) {
                            a2 = 255;
                        }
                    }
                    // With swapOutput true, its default, the base-minus value goes to row 2y: in
                    // the example 80 lands on row 2y and 120 on row 2y+1.
                    if (!this.swapOutput) {
                        col2[k2 + w] = (byte) (a0 & 0xFF);
                        col2[k1 + w] = (byte) (a2 & 0xFF);
                    } else {
                        col2[k2 + w] = (byte) (a2 & 0xFF);
                        col2[k1 + w] = (byte) (a0 & 0xFF);
                    }
                }
                // Output moves two rows per input row (2 * c * a = 16 bytes), input one row (8
                // bytes).
                k2 += c * a * 2;
                k1 += c * a * 2;
                i2 += c * a;
                i1 += c * a;
            }
        }
        return ret;
    }
    
    
    
    /**
     * Reconstruct the sample pairs of the horizontal filter step.
     */
    private int predictBlocksSub(
        byte col[], int colLength, byte col2[], int col2Length,
        int c, int height, int blockCount, int b, int a, int filterParameter
    ) {
        int ret = 0;
        // With a 1, six is half the region width, the column where each row's differences begin
        // after its bases.
        int six = (blockCount * a) / 2;

        // Scaling follows the same rule as in predictBlocks.
        int filterParam;
        if (blockCount < 4) {
            filterParam = 0;
        } else if (filterParameter == 7) {
            filterParam = 0;
        } else {
            int boosted = blockCount / 4 + filterParameter;
            filterParam = (filterParameter < 5) ? ((boosted > 4) ? 4 : boosted) : filterParameter;
        }

        if (this.noPrediction) {
            filterParam = 0;
        }
        int k2, k1, i1, i2;

        // Row q starts at q * c * a; columns 0..n/2-1 hold bases and the differences follow at
        // six, producing output columns 2y and 2y+1 of the same row.
        for (int q = 0; q < blockCount; ++q) {
                k2 = q * c * a;
                k1 = (k2) + (a);
                i2 = q * c * a;
                i1 = (i2) + (six);
            
            for (int y = 0; y < blockCount / 2; ++y) {
                    for (int w = 0; w < a; ++w) {
                    // The difference byte is sign-extended while the base is read unsigned, and
                    // every row clamps to 0..255 regardless of signedChroma.
                    short v2 = (short) col[i1 + w];
                    if (filterParam != 0) {
                        if (filterParam < 5) {
                            v2 <<= filterParam;
                        } else if (filterParam == 5) {
                            // (v2 << 2) / 3 is the same 4/3 scaling as in predictBlocks.
                            v2 = (short) ((v2 << 2) / 3);
                        } else if (filterParam == 6) {
                            v2 = (short) (v2 * 10 / 9);
                        }
                    }

                        short a0 = (short) ((short) (col[i2 + w] & 0xFF) + v2);
                        short a1 = (short) ((short) (col[i2 + w] & 0xFF) - v2);
                    
                    if (a0 < 0) {
                            a0 = 0;
                    }
                    if (a1 < 0) {
                            a1 = 0;
                    }
                    if (a0 > 255) {
                            a0 = 255;
                    }
                    if (a1 > 255) {
                            a1 = 255;
                    }
                    if (!this.swapOutput) {
                        
                        col2[k2 + w] = (byte) (a0 & 0xff);
                        col2[k1 + w] = (byte) (a1 & 0xff);
                        
                    } else {
                        
                        col2[k2 + w] = (byte) (a1 & 0xff);
                        col2[k1 + w] = (byte) (a0 & 0xff);

                    }
                }
                // Output advances two columns per input column.
                k2 += a * 2;
                k1 += a * 2;
                i2 += a;
                i1 += a;
            }
        }

        return ret;
    }
    
     /**
      * Upper end of the 8-bit range, used both as offset and as clamp bound in reconstructPlanes.
      */
     int maxValue = 255;
     int chromaShift = 1;
     /**
      * Starts at 15, which selects levelTable row 0; every shift there is zero, so dequantization
      * copies bytes unchanged until quality is lowered.
      */
     int quality = 15;
     int blockSize = 64;
     int chunkCount = 2;
    
  	int dequantizeBlocks(byte[] inImageData,int inLength,byte[] outImageData,int chunkLength,int mode,int chromaLayout,int filterType)	{
    	int result = 0;
    	// Blocks are 64 one-byte coefficients; block holds each input copy and deqbuf its scaled
    	// result, both reused for every block.
    	int blockLength = 64;
     	byte[] block = new byte[blockLength];
        byte[] deqbuf = new byte[blockLength];
    	
        // Mode 0 scales blocks in order; luminance blocks use levelTable[15 - quality][0] and
        // chroma blocks use levelTable[15 - quality][1].
        if (mode == 0) {
            if (chromaLayout == 1) {
                // four Y blocks, then one block per chroma plane
                int count = 0;
                System.arraycopy(inImageData,count,block,0,blockLength);             
                this.applyShifts(
                    block,blockLength,deqbuf,blockLength,levelTable[15 - this.quality][0][0], levelTable[15 - this.quality][0][1],  levelTable[15 - this.quality][0][2]);
                System.arraycopy(deqbuf,0,outImageData,count,blockLength);
                RasterUtil.paintBytes(outImageData,count,blockLength,this.blockSize,this.chunkCount);
                
                count+=64;  
                System.arraycopy(inImageData,count,block,0,blockLength);             
                this.applyShifts(
                    block,blockLength,deqbuf,blockLength,levelTable[15 - this.quality][0][0], levelTable[15 - this.quality][0][1],  levelTable[15 - this.quality][0][2]);           	
                System.arraycopy(deqbuf,0,outImageData,count,blockLength);
                
                count+=64;  
                System.arraycopy(inImageData,count,block,0,blockLength);             
                this.applyShifts(
                    block,blockLength,deqbuf,blockLength,levelTable[15 - this.quality][0][0], levelTable[15 - this.quality][0][1],  levelTable[15 - this.quality][0][2]);               	
                System.arraycopy(deqbuf,0,outImageData,count,blockLength);

                count+=64;  
                System.arraycopy(inImageData,count,block,0,blockLength);             
                this.applyShifts(
                    block,blockLength,deqbuf,blockLength,levelTable[15 - this.quality][0][0], levelTable[15 - this.quality][0][1],  levelTable[15 - this.quality][0][2]);
                System.arraycopy(deqbuf,0,outImageData,count,blockLength);

                count+=64;                  
                System.arraycopy(inImageData,count,block,0,blockLength);             
                this.applyShifts(
                    block,blockLength,deqbuf,blockLength,levelTable[15 - this.quality][1][0], levelTable[15 - this.quality][1][1],  levelTable[15 - this.quality][1][2]);
                System.arraycopy(deqbuf,0,outImageData,count,blockLength);
                
                count+=64; 
                System.arraycopy(inImageData,count,block,0,blockLength);             
                this.applyShifts(
                    block,blockLength,deqbuf,blockLength,levelTable[15 - this.quality][1][0], levelTable[15 - this.quality][1][1],  levelTable[15 - this.quality][1][2]);           	
                System.arraycopy(deqbuf,0,outImageData,count,blockLength);
            } 
            else 
            {
                // four Y blocks, then four blocks per chroma plane
                int count=0;
                System.arraycopy(inImageData,count,block,0,blockLength);
                this.applyShifts(
                		block,blockLength,deqbuf,blockLength,levelTable[15 - this.quality][0][0], levelTable[15 - this.quality][0][1],  levelTable[15 - this.quality][0][2]);              	
                System.arraycopy(deqbuf,0,outImageData,count,blockLength);

                count+=64;                  
                System.arraycopy(inImageData,count,block,0,blockLength);
                this.applyShifts(
                		block,blockLength,deqbuf,blockLength,levelTable[15 - this.quality][0][0], levelTable[15 - this.quality][0][1],  levelTable[15 - this.quality][0][2]);            	
                System.arraycopy(deqbuf,0,outImageData,count,blockLength);
                
                count+=64;                  
                System.arraycopy(inImageData,count,block,0,blockLength);
                this.applyShifts(
                		block,blockLength,deqbuf,blockLength,levelTable[15 - this.quality][0][0], levelTable[15 - this.quality][0][1],  levelTable[15 - this.quality][0][2]);            	
                System.arraycopy(deqbuf,0,outImageData,count,blockLength);

                count+=64;                  
                System.arraycopy(inImageData,count,block,0,blockLength);
                this.applyShifts(
                		block,blockLength,deqbuf,blockLength,levelTable[15 - this.quality][0][0], levelTable[15 - this.quality][0][1],  levelTable[15 - this.quality][0][2]);            	
                System.arraycopy(deqbuf,0,outImageData,count,blockLength);
                
                count+=64;                  
                System.arraycopy(inImageData,count,block,0,blockLength);
                this.applyShifts(
                		block,blockLength,deqbuf,blockLength,levelTable[15 - this.quality][1][0], levelTable[15 - this.quality][1][1],  levelTable[15 - this.quality][1][2]);            	
                System.arraycopy(deqbuf,0,outImageData,count,blockLength);
        
                count+=64;                  
                System.arraycopy(inImageData,count,block,0,blockLength);
                this.applyShifts(
                		block,blockLength,deqbuf,blockLength,levelTable[15 - this.quality][1][0], levelTable[15 - this.quality][1][1],  levelTable[15 - this.quality][1][2]);              	
                System.arraycopy(deqbuf,0,outImageData,count,blockLength);
                
                count+=64;                  
                System.arraycopy(inImageData,count,block,0,blockLength);
                this.applyShifts(
                		block,blockLength,deqbuf,blockLength,levelTable[15 - this.quality][1][0], levelTable[15 - this.quality][1][1],  levelTable[15 - this.quality][1][2]);              	
                System.arraycopy(deqbuf,0,outImageData,count,blockLength);

                count+=64;                  
                System.arraycopy(inImageData,count,block,0,blockLength);
                this.applyShifts(
                		block,blockLength,deqbuf,blockLength,levelTable[15 - this.quality][1][0], levelTable[15 - this.quality][1][1],  levelTable[15 - this.quality][1][2]);              	
                System.arraycopy(deqbuf,0,outImageData,count,blockLength);

                count+=64;                  
				System.arraycopy(inImageData,count,block,0,blockLength);
				this.applyShifts(block,blockLength,deqbuf,blockLength,
								 levelTable[15-this.quality][1][0],
								 levelTable[15-this.quality][1][1],
								 levelTable[15-this.quality][1][2]);
				System.arraycopy(deqbuf,0,outImageData,count,blockLength);

                count+=64;                  
				System.arraycopy(inImageData,count,block,0,blockLength);
				this.applyShifts(block,blockLength,deqbuf,blockLength,
								 levelTable[15-this.quality][1][0],
								 levelTable[15-this.quality][1][1],
								 levelTable[15-this.quality][1][2]);
				System.arraycopy(deqbuf,0,outImageData,count,blockLength);

                count+=64;                  
				System.arraycopy(inImageData,count,block,0,blockLength);
				this.applyShifts(block,blockLength,deqbuf,blockLength,
								 levelTable[15-this.quality][1][0],
								 levelTable[15-this.quality][1][1],
								 levelTable[15-this.quality][1][2]);
				System.arraycopy(deqbuf,0,outImageData,count,blockLength);

                count+=64;                  
				System.arraycopy(inImageData,count,block,0,blockLength);
				this.applyShifts(block,blockLength,deqbuf,blockLength,
								 levelTable[15-this.quality][1][0],
								 levelTable[15-this.quality][1][1],
								 levelTable[15-this.quality][1][2]);
				System.arraycopy(deqbuf,0,outImageData,count,blockLength);
            }             
        }
        else if (filterType == 7 || mode != 1)
        {
        	// Other modes copy inLength * 2 bytes unchanged when filterType is 7 or mode is not 1;
        	// mode 1 with another filterType leaves outImageData as it was.
        	System.arraycopy(inImageData, 0, outImageData, 0, inLength * 2);
        }

    	return result;
    }

  	int applyShifts(byte[] inBuffer,int inLength,byte[] outBuffer,int outLength,int shiftSet1, int shiftSet2, int shiftSet3)	{
        int result = 0;
        int[] table = new int[6];
        
        // Each packed argument gives two shift amounts, high nibble first: 0x21 yields 2 and 1;
        // slots 0-1 come from shiftSet1, 2-3 from shiftSet2 and 4-5 from shiftSet3.
        table[0] = (shiftSet1 >>> 4) & 0xf;
        table[1] = shiftSet1 & 0xf;
        table[2] = (shiftSet2 >>> 4) & 0xf;
        table[3] = shiftSet2 & 0xf;
        table[4] = (shiftSet3 >>> 4) & 0xf;
        table[5] = shiftSet3 & 0xf;
            
        // Coefficient i is shifted by table[coefShifts[i]], so i 2 uses slot 2, the high nibble of
        // shiftSet2; inLength may not exceed the 64 entries of coefShifts.
        for (int i = 0; i < inLength; ++i) {
            int k = 0;

            if ( i ==0) 
            {
            	// The DC byte at position 0 is never scaled.
            	outBuffer[i] = inBuffer[i];
            }
            else
            {
                // Only the low eight bits of the shifted value are stored, so the output byte
                // equals the input byte times 2^shift modulo 256 for either sign: -3 with shift 2
                // gives -12, and 100 with shift 2 gives 400 mod 256 = 144, stored as -112.
                int val = (char) inBuffer[i];
                int v = 1;

                if (val < 0) {
                    v = -1;
                    val *= v;
                }
                int x = (val << table[coefShifts[i]]);
                if (v == -1) {
                    x *= v;
                }
                
                if (x < -255 || x > 255) {
                    int overflow = 0;
                }

                if (i == 0) {
                    outBuffer[i] = inBuffer[i];
                }
                else
                {
                outBuffer[i] = (byte) (x & (0xFF));
                }
            }
        }
        
        return result;
    }
    
  	// Pass 3 is reconstructPlanes()
    boolean noPrediction = true;
    /**
     * When true, both filter steps put the base-minus-difference value first in each output pair.
     */
    boolean swapOutput = true;

  	int reconstructPlanes(byte[] inBuffer,int inLength,byte[] outBuffer,int outLength,int bitsPerPixel,boolean withAlpha)
  	{
    	int result = 0;
        // Receives the three output channels of one pixel, written in index order 0, 1, 2.
        int[] levels = new int[3];

        int out = 0;
        int step = bitsPerPixel / 8;
        int k = 0;
        // Input is three 256-byte planes, Y at 0, U at inLength / 3 = 256 and V at 512; k, uIndex
        // and vIndex walk them together, one sample per pixel.
        int uIndex = inLength / step;
        int vIndex = inLength / step * 2;
    	
        int accum1;
        int accum2;
        
		// Runs inLength / step = 256 times, writing step bytes (one more with alpha) each, so
		// outBuffer needs 768 bytes here or 1024 with alpha.
		for (int n = 0; n < inLength; n += step) 
		{
			// Only grayScale 1 replaces chroma by 128; at 0 and at -1 the stored U and V are used.
			if (this.grayScale!=1)
			{
			accum1 = inBuffer[uIndex] & 0xff;                	   
			accum2 = inBuffer[vIndex] & 0xff;  
			}
			else // grayscale
			{
				accum1 = 128;                	   
				accum2 = 128;  
			}
			
			// Subtract the chrominance from Y (Luminance)  
			levels[1] = (inBuffer[k] & 0xff) - (((accum1 + accum2) - this.maxValue) / 2);

			// levels[1] is Y minus half of U + V - 255, with integer division toward zero;
			// levels[0] and levels[2] add 2U - 255 and 2V - 255 to it. For Y 100 and U, V 128, the
			// half is 1 / 2 = 0, giving 101, 100, 101.
			levels[0] = 2 * accum1 + (levels[1]) - this.maxValue;
			levels[2] = 2 * accum2 + (levels[1]) - this.maxValue;
			
			for (int a = 0; a < 3; ++a) {

				// Each channel is clamped to 0..maxValue before the byte cast.
				if (levels[a] > this.maxValue) {
					outBuffer[out + a] = (byte) (this.maxValue & 0xFF); 
				} else if (levels[a] < 0) {
					outBuffer[out + a] =  0;
				} else {
					outBuffer[out + a] = (byte) (levels[a] & 0xFF);	
				}
				if (this.chromaShift != 1) {
				}
			}
			
			out += step;
          	// withAlpha appends an opaque 0xFF byte after the three channels; decodeMcu passes
          	// false.
          	if (withAlpha)
          	{
                 outBuffer[out] = (byte) 0xff;
                 ++out;
          	}

			++k;
			++uIndex;
			++vIndex;
	    }
		return result;
	}
}
