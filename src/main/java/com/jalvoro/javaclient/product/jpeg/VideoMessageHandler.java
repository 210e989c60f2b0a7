/*
 * Decodes the screen-update message stream from a remote viewing session into the renderer's image
 * and builds the control packets sent back. handleMessage is the entry point: it reads a two-byte
 * header, then either patches single 16x16 blocks, collects a multi-part encoded frame in
 * streamBuffer, or parses a status message that can resize the video and switch the codec.
 * Decoding goes through thin wrappers that select one of three codec objects by codecType. Each
 * wrapper rebuilds the codec through applyCodec whenever codecType differs from appliedCodec, so a
 * codec switch takes effect on the next decode call. startVideo, sendStop and sendResolution
 * format outgoing requests, and updateStats turns the frame and byte counters into rate figures
 * for sessionInfo.
 */
package com.jalvoro.javaclient.product.jpeg;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.AppUtils;
import com.jalvoro.javaclient.ClientSettings;
import com.jalvoro.javaclient.EventCallback;
import com.jalvoro.javaclient.VideoSize;
import com.jalvoro.javaclient.Localizer;
import com.jalvoro.javaclient.ViewerController;
import com.jalvoro.javaclient.SettingsRecord;
import com.jalvoro.javaclient.UiEvent;
import com.jalvoro.javaclient.VideoDisplay;
import com.jalvoro.javaclient.VirtualDriveManager;
import com.jalvoro.javaclient.ViewerWindow;
import com.jalvoro.javaclient.jni.Decode;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;

/**
 * Stores its state in fields that persist across messages: block cursor, partial stream, codec
 * choice and change-detection values. The codec wrappers are synchronized, but handleMessage and
 * the send methods are not, so calls are expected from one reader thread.
 */
public class VideoMessageHandler implements EventCallback {
   /**
    * Current block column, in 16-pixel units. It advances by one per implicit-position block and
    * wraps to 0 at the end of each block row.
    */
   public int blockCol; // status - Column
   /**
    * Current block row, in 16-pixel units. It is incremented on column wrap or set directly from
    * an explicit position.
    */
   public int blockRow; // status - Row

    private TileDecoder transformer;

    /**
     * Working pixel buffer for the 16x16 block paths, allocated once on first use with 2048 ints.
     * That is more than the 256 a full block needs, and both block cases share it.
     */
    private int []coeffBuffer = null;
    /**
     * Pixel origin and clipped size of the block being drawn by the rectangle and RLE cases.
     */
    private int blockX, blockY, blockWidth, blockHeight; // blockX, blockY position blockWidth, blockHeight block size
    /**
     * Last target name from a status item 0x8. It starts empty so getLastText never returns null.
     */
    String lastText = "";

    RunLengthDecoder dctCoder;



    int offsetX = 0, offsetY = 0;



    // Encoded video stream
    byte []streamBuffer = null; // Stream data
    /**
     * Capacity of streamBuffer in bytes. A whole encoded frame, including its four marker bytes,
     * has to fit in this space.
     */
    int streamBufferSize = 6000000; // Max video stream size 6Mb
    /**
     * Number of bytes of the current frame gathered in streamBuffer. It is reset to 0 on stream
     * init, at frame end and when the marker check fails.
     */
    int streamLength = 0; // Actual video stream length

    // Video codecs
    LegacyDecoder codec96 = null;
    FrameDecoder codec97 = null;


    JpegDecoder codec98 = null;

    Decode nativeDecoder = new Decode();

    /**
     * Count of decoded blocks since the last forced repaint. pauseVideo uses it to decide whether
     * a final repaint and frame count are needed.
     */
    int lastFrameId = -1;
    int skipCount = 0;

    /**
     * Pixel position of the previous block, compared with the new one to set blockChanged.
     */
    int lastBlockX = -1, lastBlockY = -1;
    /**
     * True when the new block lies to the left of or above the previous one. For example, last
     * (32,16) and new (0,32) give true, because 0 < 32.
     */
    boolean blockChanged = false;
    // Clip rectangle
    Rectangle dirtyRect = null;
    KNProductImp product;
    VideoDisplay renderer;
    VideoSize videoInfo;
    SettingsRecord remoteSettings;
    ClientSettings config;
    /**
     * highQuality is refreshed from feature 0x7d3 on each applyCodec. screenDirty is set by
     * onEvent and makes end-of-frame repaints use an empty rectangle.
     */
    boolean highQuality, screenDirty;
    boolean firstFrame = true;

    // Video state
    int frameBudget;
    boolean videoActive = false;
    boolean fbMode = false;
    boolean paused = false;

    // Video streaming
    int codecType = 0x62;
    /**
     * Codec that the codec objects were last built for. Starting at 0 makes the first wrapper call
     * run applyCodec.
     */
    int appliedCodec = 0;
    private String portName = null;
    int pendingBlocks = 0;
    /**
     * Set after the first status message has sent the audio-mode event 13, so that event goes out
     * once per handler.
     */
    boolean sentInit = false;
    /**
     * Bytes received for frame messages since the last stats window, counting the 4-byte header
     * each time.
     */
    int bytesCounter = 0;
    /**
     * Time of the last recorded frame. It limits recordOneFrame calls to one per 100 ms.
     */
    long lastFrameTime = 0;

    // Reusable scratch buffer
    byte []buffer = new byte[4096];
    /**
     * Running byte count of the frame part not yet decoded. It also receives the codec's return
     * value, and a negative value forces the frame to end.
     */
    int frameResult = 0;
    /**
     * False until the first chunk of a frame has been passed to decodeFrame. Later chunks of that
     * frame go through decodeBuffered.
     */
    boolean headerSeen = false;
    /**
     * Raster of the renderer image being decoded into. It is fetched lazily and set back to null
     * after each frame or block.
     */
    WritableRaster raster;




    /**
     * Current size of sendBuffer. It grows when a larger packet is sent and never shrinks.
     */
    int bufSize = 300;
    byte []sendBuffer = new byte[bufSize];
    final boolean debugMessage = true;
    // FPS stats
    int frameCounter = 0; // Frame counter
    long statsStart = 0;
    long statsTimestamp = 0; // Stats (Frames per second)
    /**
     * 64-byte staging area for outgoing commands. startVideo fills 30 bytes and sendStop fills 2.
     */
    byte []commandBuffer = new byte[64];
    /**
     * True until the first startVideo. That first request carries flag 128 and records the
     * baseline depth and flags.
     */
    boolean firstSend = true;
    /**
     * Colour depth value sent last time. A change sets flag 64 on the next startVideo.
     */
    int lastResolution = 0;
    /**
     * lastRate is the tolerance or rate sent last. lastFlags is the flag word sent last, and both
     * feed change flags.
     */
    int lastRate = 0, lastFlags = -1;
    /**
     * Set by startVideo and cleared by sendStop and by a video-mode change. While true, up to
     * three status messages with byte 9 equal to 0 are tolerated before video is restarted.
     */
    boolean sawFrame = false;
    /**
     * Number of status messages tolerated since the last startVideo. It is reset there.
     */
    int keyRetries = 0;
    boolean unusedFlag = false;



    /**
     * Window size last sent by sendResolution, used to skip sending the same size again.
     */
    int lastWidth = -1;
    int lastHeight = -1;

    /**
     * Picks codec 98 when device feature 0x7e3 is on, otherwise keeps the 0x62 default. No codec
     * object is built here, because appliedCodec stays 0 until the first wrapper call.
     */
    public VideoMessageHandler(KNProductImp product){
        if(AppContext.getInstance().getDeviceTag().isFeatureEnabled(0x7e3)){
            codecType = 98;
        }
        appliedCodec = 0;
        this.product = product;
        this.renderer = product.listener;
        videoInfo = this.product.getSettings();
        remoteSettings = this.product.dongleState;
        config =  AppContext.getInstance().getPreferences();



        transformer = new TileDecoder();
        dctCoder = new RunLengthDecoder();




        blockCol = blockRow = 0;

        // Allocated up front, so the null check in stream init only matters if this reference is
        // cleared.
        streamBuffer = new byte[streamBufferSize];

        lastText = "";
    }



    /**
     * Builds a new decoder for codecType, replacing any earlier instance along with its state.
     * Mode 3 is used when feature 0x7d3 is enabled and mode 1 otherwise. For 0x62 it also shares
     * the native decoder and sets an alignment value. That value is the colour depth only when
     * text-enhanced mode and colour depth are both enabled, and 0 otherwise.
     */
    synchronized void applyCodec() {
         highQuality =  product.loginParams.getFeatures().isFeatureEnabled(0x7d3);
        int valHolder = highQuality == false ? 1:3;
        if(codecType == 0x60){
            codec96 = new LegacyDecoder(this);
            codec96.setMode(valHolder);
        }else if(codecType == 0x61){
            codec97 = new FrameDecoder(this);
            codec97.setMode(valHolder);
        }else if(codecType == 0x62){
            codec98 = new JpegDecoder(this);
            codec98.setMode(valHolder);

            codec98.nativeDecoder = nativeDecoder;

            // The native decoder is told the codec only when its library loaded. Otherwise codec98
            // runs without it.
            if(nativeDecoder.loaded){
                nativeDecoder.setCodec(0x62);
            }

            valHolder = 0;
            if( config.getTextEnhancedMode() && config.getColorDepthEnable()){
                valHolder = config.getColorDepthValue();

            }
            codec98.setAlignment(valHolder);
        }

        // Recording the applied type stops the wrappers from rebuilding the codec on every call.
        appliedCodec = codecType;
    }

    /**
     * Forwards a quality value to the active codec. The 0x61 and 0x62 codecs receive an extra
     * second argument of 0.
     */
    synchronized void setVideoQuality(int vidQua) {
        if(codecType != appliedCodec ){
            applyCodec();
        }
        if(codecType == 0x60){
            codec96.setQuality(vidQua);
        }else if(codecType == 0x61){
            codec97.setQuality(vidQua, 0);
        }else if(codecType == 0x62){
            codec98.setQuality(vidQua, 0);

        }

    }

    /**
     * Forwards the streaming flag to whichever codec is active, rebuilding it first if the type
     * changed.
     */
    synchronized void setStreaming(boolean streaming) {
        if(codecType != appliedCodec){
            applyCodec();
        }
        if(codecType == 0x60){
            codec96.setStreaming(streaming);
        }else if(codecType == 0x61){
            codec97.setStreaming(streaming);
        }else if(codecType == 0x62){
            codec98.setStreaming(streaming);
        }
    }


    /**
     * Despite its name, this sets the codec mode. Callers pass 1 before a stream frame, 2 for
     * blocks in normal quality, and 3 for blocks in high quality.
     */
    void setFrameRate(int frameRate){

        if(codecType != appliedCodec){
            applyCodec();
        }
        if(codecType == 0x60){
            codec96.setMode(frameRate);
        }else if(codecType == 0x61){
            codec97.setMode(frameRate);
        }else if(codecType == 0x62){
            codec98.setMode(frameRate);
         }

    }

    /**
     * Starts decoding a buffered frame. Each codec is given offset 4, the first byte after the
     * four-byte stream marker. The return value is kept in frameResult and also returned.
     */
    int decodeFrame(byte []frameBuffer, int bufPos, int frameLength, boolean last, int videoWidth, int videoHeight, WritableRaster raster){
        if(appliedCodec != codecType){
            applyCodec();
        }

        if(codecType == 0x60){
            frameResult = codec96.decodeFrame(frameBuffer, 4, frameLength, false, videoWidth, videoHeight, raster);
        }else if(codecType == 0x61){
            frameResult = codec97.decodeFrame(frameBuffer, 4, frameLength, false, videoWidth, videoHeight, raster);
        }else if(codecType == 0x62){
            frameResult =  codec98.decodeFrame(frameBuffer, 4, frameLength, false, videoWidth, videoHeight, raster);
        }

        return frameResult;
    }

    /**
     * Decodes the next part of a buffered frame; append is true on the final part. For codec 0x62
     * with the native library loaded, the final part also copies the native result into the
     * raster's pixel array.
     */
    int decodeBuffered(int streamLength, boolean append, WritableRaster raster){
        if(codecType != appliedCodec){
            applyCodec();
        }
        if(codecType == 0x60){

            frameResult = codec96.decodeBuffered(streamLength, append, raster);
        }else if(codecType == 0x61){
            frameResult = codec97.decodeBuffered(streamLength, append, raster);
        } else if(codecType == 0x62){
            frameResult = codec98.decodeBuffered(streamLength, append, raster);
            if(append)  {
                if(nativeDecoder.loaded) {
                if(raster != null && raster.getDataBuffer() != null){
                    // The cast requires the raster to be backed by a DataBufferInt. Any other
                    // buffer type throws ClassCastException.
                    int []imageBuffer =  ((DataBufferInt)raster.getDataBuffer()).getData();
                    if(imageBuffer != null && imageBuffer.length > 0) {

                        nativeDecoder.getDecodeResult(imageBuffer);

                    }
                }
                }
            }
        }


        return frameResult;

    }

    /**
     * Passes the current video size to the codec so that block positions can be checked against
     * it.
     */
    void setCodecSize(int codecWidth, int codecHeight){
        if(codecType != appliedCodec){
            applyCodec();
        }
        if(codecType == 0x60){
            codec96.codecWidth = codecWidth;
            codec96.codecHeight =  codecHeight;
        }else if(codecType == 0x61){
            codec97.width = codecWidth;
            codec97.height = codecHeight;
        }else if(codecType == 0x62){
            codec98.codecWidth = codecWidth;
            codec98.codecHeight = codecHeight;
        }
    }

    /**
     * Decodes one block and returns its edge length in pixels, used to scale the block position
     * for the repaint. The result is 16, or 8 when codec 0x62 reports macroblockMode 0.
     */
    int decodeBlock(int macroblockMode, int blockX, int blockY, byte []buffer, int len, WritableRaster dataOut){
        int blockWidth = 0x10;
        if(codecType != appliedCodec){
            applyCodec();
        }

        if(codecType == 0x60){

            codec96.decodeBlock(blockX, blockY, buffer,  len, dataOut);
        }else if(codecType == 0x61){

            codec97.decodeBlock(macroblockMode, blockX, blockY, buffer, len,  dataOut);
        } else if(codecType == 0x62){

            codec98.decodeBlock(macroblockMode, blockX, blockY, buffer, len,  dataOut);
            if(codec98.macroblockMode == 0){
                blockWidth = 8;
            }
        }
        return blockWidth;
    }

    /**
     * Returns the active codec's decoded count. handleMessage compares it with 1000 after each
     * frame.
     */
    int getDecodedCount(){
        int val = 0;
        if(codecType != appliedCodec){
            applyCodec();
        }

        if(codecType == 0x60){

            val = codec96.getDecodedCount();
        }else if(codecType == 0x61){

            val = codec97.getDecodedCount();
        } else if(codecType == 0x62){

            val = codec98.getDecodedCount();
        }
        return val;
    }



    // Accept DAT message
    public int handleMessage(byte[] inbuf, byte[] databuf) {

        // Header bit 7 of the second byte means the block position is implicit, so the cursor
        // simply advances by one.
        boolean hasBlock = ((inbuf[1] >>> 7) & 1) > 0 ;
        // Bits 4 to 6 give the message type, from 0 to 7, and bit 2 is checked separately for an
        // extended header. The payload length is 10 bits, the low two bits of byte 1 above byte 0.
        // For example, 0x92 and 0x10 give type 1, implicit position, and length 2*256+16 = 528.
        int frameId = (int) ((inbuf[1] & 0x70) >>> 4);
        int dataLen = (int) ((inbuf[1] & 3) << 8 | inbuf[0] & 255);
        int valueTemp = 0;
        int videoWidth = product.getSettings().width;
        int videoHeight = product.getSettings().height;
        int dataLenTemp = dataLen;
        int screenWeight = 2;
        frameBudget = (videoWidth * videoHeight) / 256 * screenWeight / 3;
        int result = 0;


        byte []tmpBuffer = buffer;

        int macroblockMode;
        byte []mangBuffer;



        switch (frameId) {

            case 0x1: // Rectangle update (blocks 16x16)

                if (hasBlock) {
                    blockCol++;
                    // Line feed happens after the last full block column. At a width of 1024 there
                    // are 64 columns, so column 63 advances to 64, which moves to the next row at
                    // column 0.
                    if (blockCol >= (videoWidth >>> 4)) { // Line feed
                        blockRow++; // Next line
                        blockCol = 0;
                    }
                } else {
                    // With an explicit position, the first two bytes are column and row, and
                    // valueTemp moves past them so the copy below starts at the pixel data.
                    product.readInto(databuf, dataLen, 2);
                    blockCol = (int) (databuf[valueTemp] & 255);
                    valueTemp ++;
                    blockRow = (int) (databuf[valueTemp] & 255);
                    valueTemp ++;
                }
                System.arraycopy(databuf, valueTemp, tmpBuffer, 0, dataLen);
                blockX = blockCol << 4;
                blockY = blockRow << 4;

                // Check decoding rectangle
                if ((blockX < 0 || blockX >= videoWidth) || (blockY < 0 || blockY >= videoHeight)) {
                    break;
                }

                blockChanged = (blockX >= lastBlockX && blockY >= lastBlockY) ? false : true;
                lastBlockX = blockX;
                lastBlockY = blockY;

                blockWidth = 0x10;
                // Blocks on the right or bottom edge are clipped. At width 1000, blockX 992 leaves
                // 1000-992 = 8 columns.
                if (blockWidth > videoWidth - blockX) {
                    blockWidth = videoWidth - blockX;
                }
                blockHeight = 0x10;
                if (blockHeight > videoHeight - blockY) {
                    blockHeight = videoHeight - blockY;
                }

                if(coeffBuffer == null) {
                    coeffBuffer = new int[16 << 7];
                }

                raster = renderer.getImage(product.mode).getRaster();

                // The block is copied out of the image, decoded in place in coeffBuffer and then
                // written back. That is why the raster must be fetched before the copy and set as
                // target before the write.
                AppUtils.copyRasterRows(raster, blockX, blockY, blockWidth, blockHeight, coeffBuffer);


                // frameId - 1 is 0 here, since this case only runs for type 1. The decoder is used
                // through static methods, so the transformer instance field is not involved.
                TileDecoder.init(coeffBuffer,  frameId - 1, dataLen, tmpBuffer, blockX, blockY);

                TileDecoder.decode();

                AppUtils.setRasterTarget(raster);

                AppUtils.drawRowsUpward(blockX, blockY, blockWidth, blockHeight, coeffBuffer);

                renderer.drawRect(product.mode, blockX, blockY, blockWidth, blockHeight, true);


                break;
            case 0x2: // Reset offsets and flush the display


                // The rectangle fields are read from the scratch buffer. They are fetched from the
                // stream only when the message carried no payload of its own.
                if (dataLen == 0) {
                    product.receiveBytes(tmpBuffer, 8);
                }
                int rectX = (tmpBuffer[0] & 0xFF) + ((tmpBuffer[1] & 0xFF) << 8);
                int rectY = (tmpBuffer[2] & 0xFF) + ((tmpBuffer[3] & 0xFF) << 8);
                int blockRight = (tmpBuffer[4] & 0xFF) + ((tmpBuffer[5] & 0xFF) << 8);
                int blockBottom = (tmpBuffer[6] & 0xFF) + ((tmpBuffer[7] & 0xFF) << 8);

                // Resetting the offsets means the next startVideo request measures from the
                // top-left corner until a status message supplies new offsets.
                offsetY = 0;
                offsetX = 0;
                renderer.flush(product.mode);
                product.setMousePosition(null);


                break;
            case 0x3: // Draw RLE block

                if (hasBlock) {
                    blockCol++;
                    if (blockCol >= (videoWidth >>> 4)) { // Line feed
                        blockRow++; // Next line
                        blockCol = 0;
                    }
                } else {
                    product.readInto(databuf, dataLen, 2);
                    blockCol = (int) (databuf[valueTemp] & 255);
                    valueTemp += 1;
                    blockRow = (int) (databuf[valueTemp] & 255);
                    valueTemp += 1;
                }

                // Read block mode byte
                mangBuffer = new byte[1];
                mangBuffer[0] = databuf[valueTemp];
                valueTemp ++;
                System.arraycopy(databuf, valueTemp, tmpBuffer, 0, dataLen - 1);

                blockX = blockCol << 4;
                blockY = blockRow << 4;

                // Check decoding rectangle
                if ((blockX < 0 || blockX >= videoWidth) || (blockY < 0 || blockY >= videoHeight)) {
                    break;
                }

                blockChanged = ( blockX >= lastBlockX && blockY >= lastBlockY ) ? false : true;

                lastBlockX = blockX;
                lastBlockY = blockY;

                blockHeight = blockWidth = 0x10;

                // The RLE decoder is released and re-targeted for each block, writing 256 values
                // (16x16) into coeffBuffer from index 0.
                dctCoder.release();

                if (coeffBuffer == null) {
                    coeffBuffer = new int[256 << 3];
                }


                raster = renderer.getImage(product.mode).getRaster();
                AppUtils.copyRasterRows(raster, blockX, blockY, blockWidth, blockHeight, coeffBuffer);

                dctCoder.setTarget(0, 0, blockWidth, coeffBuffer);
                // Mode byte 0xFE selects decodeRle with Short.MIN_VALUE as its last argument. Any
                // other value uses decodeExtended with 0.
                if ((short) (mangBuffer[0] & 0xFF) == (short) 0xFE) {
                    dctCoder.decodeRle(tmpBuffer, (short) (dataLen - 1), (short) (1 << 8), true, Short.MIN_VALUE);
                } else {
                    dctCoder.decodeExtended(tmpBuffer, (short) (dataLen - 1), (short) (1 << 8), false, (short) 0);
                }

                AppUtils.setRasterTarget(raster);
                AppUtils.drawRowsUpward(blockX, blockY, blockWidth, blockHeight, coeffBuffer);

                renderer.drawRect(product.mode, blockX, blockY, blockWidth, blockHeight, true);

                break;
            case 0x4: // Video frame


                // The 4 added bytes account for the message header in the bandwidth figure.
                bytesCounter += dataLen + 4; // Stats

                // -1 means no stream subtype was seen, so the message is handled as a single block
                // below. 0 is stream init, 1 is a middle part and 2 is the final part.
                int streamPart = -1;

                if ((inbuf[1] & 4)!= 0) { // Read extended header

                    // The extended header byte holds the subtype in its low nibble and the length
                    // of the following header bytes in its high nibble. dataLen and valueTemp both
                    // grow by the same amount, so dataLen - valueTemp is still the original
                    // payload length. For example, 100 payload bytes with headerLength 2 give 103
                    // - 3 = 100.
                    product.readInto(databuf, dataLen, 1);
                    dataLen++;
                    byte subType = (byte) (databuf[0] & 0x0F);
                    int headerLength = (int) ((databuf[0] & 0xF0) >>> 4);
                    valueTemp ++;

                    product.readInto(databuf, dataLen, headerLength);
                    dataLen+= headerLength;
                    System.arraycopy(databuf, valueTemp, tmpBuffer, 0, headerLength);
                    valueTemp += headerLength;

                    switch (subType) {
                        case 0x5:
                        case 0x6:
                            break;
                        case 0x0:
                        case 0x1: // Update quality

                            int vidQua = tmpBuffer[0] & 0xFF;
                            // Quality values outside 20 to 100 are ignored, leaving the codec's
                            // quality unchanged.
                            if( vidQua < 0x14  || vidQua > 100) {
                                break;
                            }
                            setVideoQuality(vidQua);
                            break;
                        // Discards any partly gathered frame, so a new stream always starts
                        // writing at offset 0.
                        case 0x2: // Init stream
                            if (streamBuffer == null) {
                                streamBuffer = new byte[streamBufferSize];
                            }
                            streamLength = 0;
                            streamPart = 0;
                            frameResult = 0;
                            headerSeen = false;
                            break;
                        case 0x3: // New frame
                            streamPart = 1;
                            break;
                        case 0x4: // End frame
                            int fillByte = 0;
                            streamPart = 2;
                            if (streamLength > 0) {


                                // Compares the last four gathered bytes with '!', 'C', 'e' and
                                // 135. A mismatch is only printed and the frame is still finished.
                                fillByte = (int) (streamBuffer[streamLength - 1 - 3] & 255); // Last part guard
                                if((streamBuffer[streamLength - 1 - 0] != '!') || (streamBuffer[streamLength - 1 - 1] != 'C') || (streamBuffer[streamLength - 1 - 2] != 'e') || (fillByte != 135)) {
                                    System.out.println("tail error");
                                }
                            }

                            break;
                        default:
                            // Unknown subtypes end handling here, so their payload is neither
                            // buffered nor drawn.
                            return 0;

                    }
                }

                if (streamPart >= 0) {
                    dataLenTemp = dataLen - valueTemp;
                    System.arraycopy(databuf, valueTemp, tmpBuffer, 0, dataLenTemp);
                    int endPos = dataLen;


                    // The chunk is appended before checking, so the check also sees the marker
                    // when the first chunk is the current one.
                    System.arraycopy(tmpBuffer, 0, streamBuffer, streamLength, dataLenTemp);
                    // Every gathered frame must begin with the bytes 0x12 0x34 0x56 0x78.
                    // Otherwise the data gathered so far is dropped and nothing is drawn for this
                    // message.
                    if(streamBuffer[0] != 0x12 || streamBuffer[1] !=  0x34 || streamBuffer[2] !=  0x56 || streamBuffer[3] !=  0x78){
                        streamLength = 0;
                        headerSeen = false;
                        break;
                    }
                    streamLength += dataLenTemp;
                    // Decoding waits until there is data beyond the four marker bytes.
                    if (streamLength > 4) {



                        // The raster is fetched once per frame and then reused for later chunks.
                        // The native decoder learns its size at that point, so a size change is
                        // picked up on the next frame.
                        if(raster == null){
                            raster = renderer.getImage(product.mode).getRaster();

                            if(nativeDecoder.loaded){
                                nativeDecoder.setRasterSize(raster.getWidth(), raster.getHeight());
                            }
                        }





                        if(headerSeen == false){
                            headerSeen = true;
                            // The first chunk is decoded as a frame start with length equal to
                            // this chunk plus frameResult, which is 0 after stream init.
                            int frameLength = dataLenTemp + frameResult;
                            setFrameRate(1);
                            if(videoInfo.height > 0) {

                                frameResult = decodeFrame(streamBuffer, 4, frameLength, false, videoWidth, videoHeight, raster);

                            }
                        }else{
                            frameResult += dataLenTemp;
                            boolean decodeAsFrame = false;
                            if(streamPart == 2) {
                                decodeAsFrame = true;

                            }
                            // Later chunks are batched. With frameResult starting from 0 and
                            // chunks of 3000 bytes, the count reaches 9000 on the third chunk,
                            // which passes 8192 (0x2000) and triggers decodeBuffered. The final
                            // part is decoded regardless of size.
                            if(decodeAsFrame == true || frameResult >= 0x2000) {
                                if(videoInfo.height > 0) {
                                    frameResult = decodeBuffered(frameResult, decodeAsFrame, raster);
                                    // A negative codec result ends the frame early, so the state
                                    // is reset below and the next chunk has to start a new frame.
                                    if (frameResult < 0 ) {

                                        decodeAsFrame = true;
                                        streamPart = 2;
                                    }
                                }
                                // Records at most one frame every 100 ms (0x64), and only while
                                // product.mouseHeld is set.
                                if(decodeAsFrame == true && product.mouseHeld == true){
                                    long frameTime = System.currentTimeMillis() - lastFrameTime;
                                    if(frameTime >= 0x64) {
                                        VirtualDriveManager.getInstance().getVMInterface().recordOneFrame();

                                        lastFrameTime = System.currentTimeMillis();
                                    }
                                }
                            }
                        }
                    }

                    if (streamPart == 2) { // Notify rendering engine about frame

                        // Before any onEvent the whole video area is repainted. After that, only
                        // an empty rectangle is passed.
                        if (screenDirty == false) {
                            if(videoInfo.height > 0) {
                                renderer.drawRect(product.mode, 0, 0, videoWidth, videoHeight, true);
                                firstFrame = false;
                            }
                        } else {
                            if(videoInfo.height > 0) {
                                renderer.drawRect(product.mode, 0, 0, 0, 0, true);
                            }
                        }

                        if (statsStart == 0) {
                            statsStart = System.currentTimeMillis();
                        }
                        frameCounter++;
                        updateStats();

                        // Clearing these makes the next chunk start a new frame at offset 0,
                        // decoded through decodeFrame again.
                        streamLength = 0;
                        raster = null;
                        frameResult = 0;
                        headerSeen = false;

                        // Returning 1 reports to the caller that the codec's decoded count is
                        // above 1000.
                        if(getDecodedCount() > (0x1) * 1000){
                            result = 1;
                        }
                    }
                } else {

                    // 0x20 is the mode used when the block position is implicit, because no mode
                    // bits arrive then.
                    macroblockMode = 0x20;

                    if (hasBlock) {
                        blockCol++;
                        if (blockCol >= videoWidth >>> 4) { // Line feed
                            blockRow++; // Next line
                            blockCol = 0;
                        }
                    } else {

                       product.readInto(databuf, dataLen, 2);
                        dataLen += 2;
                        tmpBuffer[0] = databuf[valueTemp];
                        valueTemp++;
                        tmpBuffer[1] = databuf[valueTemp];
                        valueTemp++;
                        // Codec 0x62 sends a third header byte with the macroblock mode and full
                        // 8-bit column and row. The other codecs pack the mode into the top bits.
                        // For bytes 0x85 and 0x03, that gives column 5, row 3, and mode 2 from bit
                        // 7 of the first byte, with bit 7 of the second byte contributing 0.
                        if (codecType == 0x62) {
                            tmpBuffer[2] = databuf[valueTemp];
                            valueTemp += 1;
                            blockCol = tmpBuffer[0] & 255;
                            blockRow = tmpBuffer[1] & 255;
                            macroblockMode = tmpBuffer[2] & 255;
                        } else {
                            blockCol = tmpBuffer[0] & 127;
                            blockRow = tmpBuffer[1] & 127;
                            macroblockMode = ((tmpBuffer[0] & 255) >> 6) & 2 | ((tmpBuffer[1] & 255) >> 7) & 1;
                        }
                    }

                    // The bytes after the copied payload are zeroed so they hold no leftover data
                    // from an earlier message. The payload plus these bytes must fit in the
                    // 4096-byte scratch buffer.
                    System.arraycopy(databuf, valueTemp, tmpBuffer, 0, dataLen - valueTemp);
                    tmpBuffer[dataLen - valueTemp + 1] = 0;
                    tmpBuffer[dataLen - valueTemp + 2] = 0;
                    tmpBuffer[dataLen - valueTemp + 3] = 0;
                    tmpBuffer[dataLen - valueTemp + 4] = 0;
                    tmpBuffer[dataLen - valueTemp + 5] = 0;
                    tmpBuffer[dataLen - valueTemp + 6] = 0;
                    tmpBuffer[dataLen - valueTemp + 7] = 0;
                    tmpBuffer[dataLen - valueTemp + 8] = 0;



                    dataLenTemp = dataLen - valueTemp;

                    setCodecSize( videoWidth,  videoHeight);

                    // Normal quality uses mode 2. High quality switches to mode 3 only when the
                    // block carries data.
                    if(highQuality == false) {


                                setFrameRate(2);

                    }else{

                        if(dataLenTemp > 0) {
                            setFrameRate(3);

                        }


                    }
                     raster = renderer.getImage(product.mode).getRaster();



                    // The returned edge length converts the block position to pixels. Column 3
                    // with an 8-pixel block is repainted at x = 24.
                    int blockSize = decodeBlock(macroblockMode, blockCol, blockRow, tmpBuffer, dataLenTemp, raster);




                    pendingBlocks++;


                    // After pauseVideo, blocks are still decoded into the image but not repainted
                    // one by one.
                    if (!paused) {

                        renderer.drawRect(product.mode,  blockCol * blockSize, blockRow * blockSize, blockSize, blockSize, true);
                    }
                    raster = null;
                }
                break;
            case 0x6: // Remote status and settings
                // Without feature 0x7e9 the ten fixed status bytes are read separately and the
                // item list follows them in databuf. With it, the fixed fields are taken from the
                // start of the existing payload.
                if(!product.loginParams.getFeatures().isFeatureEnabled(0x7e9)) {
                    product.readInto(databuf, dataLen, 10);
                    System.arraycopy(databuf, valueTemp, tmpBuffer, 0, 10);
                    valueTemp += 10;

                } else {

                    System.arraycopy(databuf, valueTemp, tmpBuffer, 0, dataLen);
                    valueTemp += dataLen;


                }
                // The fixed fields are little-endian: width in bytes 0-1, height in 2-3, x offset
                // in 4-5, y offset in 6-7, the rate in byte 8 and a flag in byte 9.
                int remoteWidth = (tmpBuffer[0] & 255) | ((tmpBuffer[1] & 255) << 8);
                int remoteHeight = (tmpBuffer[2] & 255) | ((tmpBuffer[3] & 255) << 8);
                int refreshRate = tmpBuffer[8] & 255;

                ViewerWindow viewerFrame = ViewerController.getCurrentWindow();


                // The video mode is reset when the TV-mode setting, the size or the rate differs
                // from the stored value. This stores the rate in stride and, once accepted, also
                // in offset.
                if((viewerFrame != null && viewerFrame.isTvMode() != fbMode) || this.videoInfo.width != remoteWidth || this.videoInfo.height != remoteHeight || this.videoInfo.stride != refreshRate) {
                    if(viewerFrame != null) {
                        fbMode = viewerFrame.isTvMode();

                    }
                    this.videoInfo.stride = refreshRate;
                    sawFrame = false;
                    // Zeroing the size first means rate 0, rate 0xFF or an unsupported rate leaves
                    // the video at 0x0, which stops the block and frame drawing paths above.
                    videoInfo.width = videoInfo.height = videoInfo.offset = 0;
                    product.sessionInfo.videoSize.width = this.videoInfo.width;
                    product.sessionInfo.videoSize.height = this.videoInfo.height;
                     // Rate 0 pushes the zeroed settings to the renderer. Rate 0xFF changes
                     // nothing further.
                     if(refreshRate == 0x0 || refreshRate == 0xff) {
                        if(refreshRate == 0x0) {


                            renderer.applySettings(product.mode, videoInfo);
                        }
                    } else if(isSupportedFormat(remoteWidth, remoteHeight, refreshRate)) {
                        offsetY = (tmpBuffer[6] & 255) | ((tmpBuffer[7] & 255) << 8);
                        offsetX = (tmpBuffer[4] & 255) | ((tmpBuffer[5] & 255) << 8);
                        this.videoInfo.width = remoteWidth;
                        this.videoInfo.height = remoteHeight;

                        this.videoInfo.offset = refreshRate;
                          // Video is requested again only while the display is active. The
                          // resolution is then reported without forcing, so an unchanged window
                          // size is not resent.
                          if(product.isDisplayActive()) {
                             startVideo(null);

                              sendResolution(false);

                        }
                         product.sessionInfo.videoSize.width = this.videoInfo.width;
                         product.sessionInfo.videoSize.height = this.videoInfo.height;


                        renderer.applySettings( product.mode, videoInfo);
                    }
                }
                if(videoInfo.width > 0 && refreshRate  > 0) {
                    // Byte 9 equal to 0 with an active display restarts the video. Just after a
                    // startVideo the first three such messages only count up keyRetries (0, 1, 2,
                    // 3), and the fourth restarts.
                    if (tmpBuffer[9] == 0 && product.isDisplayActive()) {
                        if (sawFrame && keyRetries < 3) {
                            keyRetries++;

                        } else {
                            offsetY = (tmpBuffer[6] & 255) | ((tmpBuffer[7] & 255) << 8);
                            offsetX = (tmpBuffer[4] & 255) | ((tmpBuffer[5] & 255) << 8);
                            startVideo(null);

                            sendResolution(false);
                        }
                    }
                }
                // Items start 2 bytes into the copied data. Each has a 16-bit little-endian type
                // and value, and some are followed by extra bytes that advance bufferIndex
                // further.
                int bufferIndex = 2;
                SettingsRecord oldRemoteSettings = new SettingsRecord(this.remoteSettings);
                int dataValue = 0;
                // Parse type/value items
                while (bufferIndex < dataLen) {
                    // The payload is copied again on each pass. Items must stay within the scratch
                    // buffer, since bufferIndex is only compared with dataLen.
                    System.arraycopy(databuf, valueTemp, tmpBuffer, 0, dataLen);
                    int itemType = ((tmpBuffer[bufferIndex] & 255) |  ((tmpBuffer[bufferIndex + 1] & 255) << 8));
                    int itemValue = ((tmpBuffer[bufferIndex + 2] & 255) |  ((tmpBuffer[bufferIndex + 3] & 255) << 8));
                    bufferIndex += 4;

                    if (itemType == 0) {
                        // Only 0x60, 0x61 and 0x62 are accepted, and applyCodec runs only when the
                        // type actually changes.
                        if((itemValue == 0x60 || itemValue == 0x61 || itemValue == 0x62) && codecType != itemValue) {
                            codecType = itemValue;
                            applyCodec();                                   // Apply new codec



                        }
                     } else if (itemType == 1) {
                        // A nonzero value gives state 0 and zero gives state 1. A change is
                        // reported once after the loop.
                        remoteSettings.state = (byte) ((itemValue != 0) ? 0 : 1);
                    } else if (itemType == 0x3) {
                        UiEvent event = new UiEvent();
                        // The high byte and low byte of the value are passed separately to the
                        // renderer as event 6.
                        event.value = itemValue >> 8 & 255;
                        event.subValue = itemValue & 255;
                        renderer.drawPatch(product.mode, 0x6, event);


                    } else if (itemType == 0x4) {
                        // normalizeIndex returns its argument unchanged, so event 4 carries the
                        // low byte of the value.
                        int method = normalizeIndex(itemValue & 255);
                        UiEvent event = new UiEvent();
                        event.value = method;
                        renderer.drawPatch(product.mode, 0x4, event);


                    } else if (itemType == 0x5) {
                        int method = itemValue & 255;
                        UiEvent event = new UiEvent();
                        event.value =  method;
                        renderer.drawPatch(product.mode, 0x9, event);


                    } else if (itemType == 0x6) {
                        // Type 6 is followed by a big-endian 32-bit word. -1 clears the port name,
                        // 0x00FFFFFF gives "KVM port", and anything else gives "Serial port". The
                        // word is also kept in dataValue for a following type 7 item.
                        dataValue = AppUtils.readIntBE(tmpBuffer, bufferIndex);
                        bufferIndex += 4;
                        if(dataValue == -1) {
                            portName = null;
                            product.sessionInfo.portLabel = "";
                            product.sessionInfo.updateState = 2;
                        } else if(dataValue == 16777215) {
                            portName = "KVM port";
                            product.sessionInfo.portLabel = "KVM port";
                            product.sessionInfo.updateState = 2;
                        } else {
                            portName = "Serial port";
                            product.sessionInfo.portLabel = "Serial port";
                            product.sessionInfo.updateState = 2;
                        }
                    } else if (itemType == 0x7) {
                        String value;
                        value = AppUtils.decodeStringTrimmed(tmpBuffer, bufferIndex, itemValue);

                        // dataValue is 0 unless an earlier type 6 item in this message set it.
                        // When its second-highest byte is not 255, any existing "] " prefix is
                        // removed and a one-based bracket prefix is built. For 0x0002FF05 this
                        // gives "[01-03-06] ", with the 255 byte left out.
                        if(((dataValue >> 16) & 255) != 255) {
                            int match = value.indexOf("] ");
                            if(match >= 0) {
                                value = value.substring(match + 2);
                            }
                            int[] values = new int[4];
                            values[0] = (dataValue >> 24) & 255;
                            values[1] = (dataValue >> 16) & 255;
                            values[2] = (dataValue >> 8) & 255;
                            values[3] = dataValue & 255;
                             String myString = String.format("[%02d-%02d", ((values[0] + 1)), ((values[1] + 1) ));

                            if(values[2] != 255) {
                                myString =  myString  +  String.format("-%02d",  (values[2] + 1 ));
                             }
                            if(values[3] != 255) {
                                myString =  myString  +  String.format("-%02d",  (values[3] + 1 ));
                            }

                            myString = myString  +  "] ";
                            value = myString + value;
                        }
                        bufferIndex += itemValue;
                        // updateState 1 is set only when the label actually changes, so an
                        // unchanged label causes no update.
                        if(!value.equals(product.sessionInfo.portLabel)) {
                            product.sessionInfo.portLabel = value;
                            product.sessionInfo.updateState = 1;
                        }

                    } else if (itemType == 0x8) {
                        lastText = AppUtils.decodeStringTrimmed(tmpBuffer, bufferIndex, itemValue);
                        if(!lastText.equals(product.sessionInfo.targetName)) {
                            product.sessionInfo.targetName = lastText;
                            product.sessionInfo.updateState = 1;
                        }
                        bufferIndex += itemValue;

                        // The toolbar is updated only when a viewer window exists.
                        if (ViewerController.getCurrentWindow() != null) {
                            ViewerController.getCurrentWindow().getToolbar().setPathStart(lastText);
                        }

                    } else if (itemType == 0xA) {
                        int currentLanguage = 0;
                        int newLanguage = 0;
                        currentLanguage = Localizer.getInstance().getLanguage();
                        // Value 3 selects language 4 and any other value selects 1. Texts are
                        // retranslated only on an actual change. This assumes a current viewer
                        // window exists, since getCurrentWindow is not checked here.
                        newLanguage = itemValue == 0x3 ? 0x4 : 0x1;
                        if (currentLanguage != newLanguage ) {
                            Localizer.getInstance().setLanguage(newLanguage);
                            AppContext.getInstance().getStore().translateAll();
                            ViewerController.getCurrentWindow().getToolbar().reloadSettings();

                        }
                    } else if (itemType == 0xB) {
                    } else if (itemType == 0xC) {
                    } else if (itemType ==  0xD) {
                        // The string is skipped over without being used, so later items stay
                        // aligned.
                        AppUtils.decodeStringTrimmed(tmpBuffer, bufferIndex, itemValue);
                        bufferIndex += itemValue;
                    } else if (itemType == 0xE) {
                        int method = normalizeIndex(itemValue & 255);
                        UiEvent event = new UiEvent();
                        event.value = method;
                        renderer.drawPatch(product.mode, 0xB, event);


                    }


                }
                // The copy taken before the loop lets a state change from a type 1 item be
                // reported once as event 1.
                if((oldRemoteSettings.state != remoteSettings.state)) {
                    UiEvent event = new UiEvent();
                    event.payload = remoteSettings;
                    renderer.drawPatch(product.mode, 1, event);
                }
                if(!sentInit) { // Send init
                    UiEvent event = new UiEvent();
                    event.value = AppContext.getInstance().getPreferences().getAudioMode();
                    renderer.drawPatch(product.mode, 13, event);
                    sentInit = true;
                }

                break;
            case 7: // Sync report message


                // Only messages starting with 0xED are used. Five flags are taken from bits 1, 2,
                // 0, 3 and 4 of the second byte, in that argument order.
                if(databuf[0] == (byte) 0xED) {
                    product.listener.setSyncFlags( product.mode, ((databuf[1] & 2) == 0) ? false : true, ((databuf[1] & 4) == 0) ? false : true, ((databuf[1] & 1) == 0) ? false : true, ((databuf[1] & 8) == 0) ? false : true, ((databuf[1] & 16) == 0) ? false : true);
                }

                break;
            default:
                // Unknown types are logged and return 0 without reading any further bytes.
                System.out.println("==========================Unknow message type" + frameId);
                return 0;

        }

        return result;
    }

    /**
     * Each case assigns the value it matched, and other values fall through unchanged, so the
     * result always equals the input.
     */
    int normalizeIndex(int method){
        switch (method){
            case 0:
                method = 0x0;
                break;
            case 1:
                method = 0x1;
                break;
            case 2:
                method = 0x2;
                break;
            case 3:
                method = 0x3;
                break;
            case 4:
                method = 0x4;
                break;
            case 5:
                method = 0x5;
                break;

        }
        return method;
    }

    /**
     * Returns its input unchanged for every value, in the same way as normalizeIndex.
     */
    int normalizeLevel(int method){
        switch (method){
            case 1:
                method = 0x1;
                break;
            case 2:
                method = 0x2;
                break;
            case 3:
                method = 0x3;
                break;
            case 4:
                method = 0x4;
                break;
            case 5:
                method = 0x5;
                break;


        }
        return method;
    }

    // Send data message
    public void sendPacket(byte[] outbuf, int len, byte cmd) {

        int i;
        if (len > 0) {
            // The buffer grows to fit the payload plus the two header bytes and is then reused.
            if (len + 2 > bufSize) {
                bufSize = len + 2;
                sendBuffer = new byte[bufSize];
            }

            sendBuffer[0] = (byte) (len & 0xFF);
            sendBuffer[1] = cmd;

            for (i = 0; i < len; i++) {
                sendBuffer[i + 2] = outbuf[i];
            }

            product.writeBytes(sendBuffer, 0, len + 2);

        }
    }



    // Update frame rate and bandwidth statistics every 1.5 seconds
    void updateStats() {

        if (System.currentTimeMillis() - statsStart >= 1500) {

            long statsMillis = System.currentTimeMillis() - statsStart;
            int statsFPS = (int) (frameCounter * 1000 / statsMillis);
            int statsFPS10 = (int) (frameCounter * 10000 / statsMillis) - 10 * statsFPS;
            // 3,000,000 bytes in 1500 ms give 3,000,000,000/1500/1024 = 1953 KB/s. The whole part
            // of the bitrate string is that value times 8, divided by 1024.
            long statsKBPS = (bytesCounter * 1000L / statsMillis / 1024);
            product.sessionInfo.fps = statsFPS;
            product.sessionInfo.fpsFraction = statsFPS10;
            product.sessionInfo.kbps = statsKBPS;
            long Mbps = statsKBPS * 8;
            product.sessionInfo.bitrate = "" + (long) (Mbps / 1024) + "." + (long) (Mbps * 10 / 1024);
            product.sessionInfo.updateState = 1;
            statsStart = System.currentTimeMillis();
            frameCounter = 0;
            bytesCounter = 0;
            statsTimestamp = System.currentTimeMillis();
        }
    }

    // Pause video playback
    void pauseVideo() {

        int videoWidth = product.getSettings().width;
        int videoHeight = product.getSettings().height;

        // Both operands of & are evaluated, but drawRect is reached only when the renderer is set.
        if (renderer != null & pendingBlocks > 0) {
            renderer.drawRect(product.mode, 0, 0, 0, 0, true);
            frameCounter++;
            if (statsStart == 0) {
                statsStart = System.currentTimeMillis();
                statsTimestamp = System.currentTimeMillis();
                frameCounter = 0;
                bytesCounter = 0;
            } else {
                updateStats();
            }

            pendingBlocks = 0;
        }
        paused = true;



    }

    // Send the video-on request with the current offsets and quality settings
    public void startVideo(Point resolution) {

        AppContext.getInstance().getLogger().info("In start video, send video on");

        videoActive = true;

        int xOffset = offsetX;
        int yOffset = offsetY;
        int requestedRate = 0;
        boolean done = false;
        sawFrame = true;
        keyRetries = 0;

        if (resolution != null) {
            // x == -1000 means y carries a tolerance value instead of an offset
            if (resolution.x == -1000) {
                requestedRate = resolution.y;
                if(requestedRate == lastRate){
                    return;
                }
            }else{
                xOffset += resolution.x;
                yOffset += resolution.y;
            }
        }


        // done records whether the offsets moved and is sent in byte 23.
        done = offsetX != xOffset || offsetY != yOffset;

        offsetX = xOffset;
        offsetY = yOffset;

        int quality = 0;

        // Compute quality
        {
            // The configured quality is clamped to 25..95 (0x19..0x5f), so 10 is sent as 25 and
            // 100 as 95.
            int valLimit = config.getVideoQuality();
            if(valLimit < 0x19){
                valLimit = 0x19;
            }
            if(valLimit > 0x5f){
                valLimit = 0x5f;
            }
            quality = valLimit;
        }

        setVideoQuality(quality);

        int flags = 0;

        // Bit 0 marks colour depth as enabled. The first request adds 128. Later requests add 64
        // when the depth value or bit 0 has changed since the last request.
        if(config.getColorDepthEnable()){
            flags =  flags | 1;
        }
        if(firstSend){
            lastResolution = config.getColorDepthValue();
            lastFlags = flags;
            flags |= 128;
       }else {

           if(config.getColorDepthValue() != lastResolution || lastFlags != flags){
               lastResolution = config.getColorDepthValue();
               lastFlags = flags;
               flags = flags | 64;
           }


        }



        commandBuffer[0] = (byte) 'V';
        commandBuffer[1] = (byte) 14;

        if (config.getActive()) {
            commandBuffer[2] = (byte) 1;
            commandBuffer[3] = (byte) 2;
        } else {
            commandBuffer[2] = (byte) 0;
            commandBuffer[3] = (byte) 2;
        }


        // Sizes, offsets, quality and the accepted rate are written little-endian. A height of 768
        // becomes bytes 0x00 and 0x03.
        commandBuffer[4] = (byte) (videoInfo.height & 0xFF);
        commandBuffer[5] = (byte) ((videoInfo.height & 0xFF00) >>> 8);
        commandBuffer[6] = (byte) (yOffset & 0xFF);
        commandBuffer[7] = (byte) ((yOffset & 0xFF00) >>> 8);
        commandBuffer[8] = (byte) (videoInfo.width & 0xFF);
        commandBuffer[9] = (byte) ((videoInfo.width & 0xFF00) >>> 8);
        commandBuffer[10] = (byte) (xOffset & 0xFF);
        commandBuffer[11] = (byte) ((xOffset & 0xFF00) >>> 8);
        commandBuffer[12] = (byte) (quality & 0xFF);
        commandBuffer[13] = (byte) ((quality & 0xFF00) >>> 8);
        commandBuffer[14] = (byte) (videoInfo.offset & 0xFF);
        commandBuffer[15] = (byte) ((videoInfo.offset & 0xFF00) >>> 8);
        commandBuffer[16] = (byte) (flags & 0xFF);
        commandBuffer[17] = (byte) ((flags & 0xFF00) >>> 8);
        // The subtraction happens before the mask, so byte 18 holds 10 minus the depth value,
        // reduced to 8 bits.
        commandBuffer[18] = (byte)( 10 - config.getColorDepthValue() & 0xFF);
        commandBuffer[19] = (byte) ((config.getColorDepthValue() & 0xFF00) >>> 8);
        // '[' marks a request that carries an explicit rate, and 'X' marks a normal one.
        if (requestedRate > 0) {
            commandBuffer[20] = '[';
        } else {
            commandBuffer[20] = 'X';
        }

        commandBuffer[21] = (byte) 'E';
        commandBuffer[22] = (byte) 0;
        commandBuffer[23] = (byte) (done ? 1 : 0);

        // A refresh interval is sent only when refresh is enabled, otherwise 0.
        if(config.getEnableRefresh()) {
            commandBuffer[24] = (byte) (config.getRefreshInterval() & 0xFF);
            commandBuffer[25] = (byte) (config.getRefreshInterval() >> 8 & 0xFF);
        }else{
            commandBuffer[24] = (byte)0;
            commandBuffer[25] = (byte)0;
        }

        if(!config.getGrayScale()) {
            commandBuffer[26] = 1;
            commandBuffer[27] = 0;
        } else {
            commandBuffer[26] = 0;
            commandBuffer[27] = 0;
        }

        // Byte 29 becomes 64 when the tolerance changed since the previous request, never on the
        // first one. An explicit rate then overrides both byte 28 and byte 29.
        if(!firstSend && lastRate != config.getVideoTolerance()) {
            commandBuffer[29] = 64;
            lastRate = config.getVideoTolerance();
        } else {
            commandBuffer[29] = 0;
            lastRate = config.getVideoTolerance();
        }
        commandBuffer[28] = (byte)config.getVideoTolerance();

        if(requestedRate > 0) {
            lastRate = requestedRate;
            commandBuffer[28] = (byte) requestedRate;
            commandBuffer[29] = 64;
        }

        sendPacket(commandBuffer, 30, (byte) 96);
        // Cleared only after sending, so the first request carries flag 128 and no
        // tolerance-change flag.
        firstSend = false;
    }

    // Stop viewing video

    public void sendStop() {
        sawFrame = false;
        commandBuffer[0] = 0x53;
        commandBuffer[1] = 0;
        sendPacket(commandBuffer, 2, (byte)0x70);
    }

    /**
     * Only clears the active flag; nothing is sent.
     */
    public void deactivate() {
        videoActive = false;
    }

    // Return whether the refresh rate is supported
    public boolean isSupportedFormat(int videoWidth, int videoHeight, int refreshRate) {
        if (refreshRate != 60 && refreshRate != 70 && refreshRate != 75 && refreshRate != 56 && refreshRate != 58
                && refreshRate != 72 && refreshRate != 85 && refreshRate != 90 && refreshRate != 66 && refreshRate != 76) {
            return false;
        }
        return true;
    }

    /**
     * Packs two 12-bit values into 3 bytes and returns 3. Values up to 4095 fit. 1920 and 1080
     * give 0x80, then 0x07 with 8 in the high nibble (0x87), then 0x43.
     */
    public static int writeUint24(byte[] buffer, int offset, int field1, int field2) {
        buffer[offset + 0] = (byte)(field1 & 0xFF);
        buffer[offset + 1] = (byte)((field1 >> 8) & 0xFF);
        buffer[offset + 1] |= (byte)((field2 & 0xF) << 4);
        buffer[offset + 2] = (byte)((field2 >> 4) & 0xFF);
        return 3;
    }

    // Send resolution update
    public void sendResolution(boolean forceRead) {
        byte[] data = new byte[10];
        int offset = 2;
        int dataType = 0x50;
        int length;
        data[offset++] = (byte)(dataType);
        // The content pane is preferred when it has a nonzero size, and each side is capped at the
        // video size once that is known.
        Dimension size = product.frame.getSize();
        Dimension rightSize = product.frame.getContentPane().getSize();
        if(rightSize.width != 0 && rightSize.height != 0){
            size = rightSize;
        }
        int width = size.width;
        int height = size.height;
        if (videoInfo.width > 0) {
            width = Math.min(videoInfo.width, width);
        }
        if (videoInfo.height > 0) {
            height = Math.min(height, videoInfo.height);
        }
        // The send is skipped when the width is unchanged and the height is equal or off by
        // exactly 2, unless forceRead is set. A change from 1024x766 to 1024x768 is therefore not
        // sent.
        if (lastWidth == width && (lastHeight == height || Math.abs(lastHeight - height) == 2) && !forceRead) {
            return;
        }
        lastWidth = width;
        lastHeight = height;
        length = writeUint24(data, offset, width, height);
        offset += length;
        dataType = 0x51;
        data[offset++] = (byte)(dataType);
        length = writeUint24(data, offset, videoInfo.width, videoInfo.height);
        offset += length;
        // Byte 0 holds the item length, 8 after two 4-byte items, and byte 1 holds 0x50. Only the
        // 8 item bytes from offset 2 are passed to sendData.
        data[0] = (byte)((offset - 2) & 0xFF);
        data[1] = (byte)0x50;
        product.inputSender.sendData(data, 2, offset - 2);
    }

    @Override
    public void onEvent(int id, int x, int y, int width, int height) {
        renderer.drawRect(product.mode, x, y, width, height, false);
        screenDirty = true;
    }

    /**
     * Returns the target name from the last status item 0x8, or an empty string if none arrived.
     */
    String getLastText() {
        return lastText;
    }


    /**
     * Returns the port label set by a status item 0x6, or null when the value was -1 or no such
     * item arrived.
     */
    String getPortName(){
        return portName;
    }


}
