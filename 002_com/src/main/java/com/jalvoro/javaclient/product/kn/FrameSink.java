/*
 * Turns packets from the device into screen updates, and sends the viewer's settings back. A
 * two-byte header gives each packet's type, length and cached flag. Video packets either collect
 * into one frame buffer and go to VideoDecoder in large chunks, or carry single 16-pixel blocks
 * decoded straight into the renderer's raster. Control packets update the screen size, refresh
 * rate, status, host names, language and options held on KNProductImp. Going out, sendMouse builds
 * a 30-byte settings packet, frames it with sendPacket and then calls sendResolution.
 * processMessage, beginFrame, onUpdateRect and updateStats all share the same frame and byte
 * counters.
 */
package com.jalvoro.javaclient.product.kn;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.ByteUtil;
import com.jalvoro.javaclient.DisplayState;
import com.jalvoro.javaclient.FrameRenderer;
import com.jalvoro.javaclient.LanguageManager;
import com.jalvoro.javaclient.ScreenInfo;
import com.jalvoro.javaclient.SessionController;
import com.jalvoro.javaclient.SessionWindow;
import com.jalvoro.javaclient.UpdateListener;
import com.jalvoro.javaclient.ViewEvent;
import com.jalvoro.javaclient.ViewerSettings;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Decodes incoming KVM video and control messages, keeps track of the
 * screen geometry and sends the viewer's video settings back to the device.
 */
public class FrameSink implements UpdateListener {
   /**
    * Column and row, counted in 16-pixel blocks, of the block being decoded. They are set from
    * packet bytes, or moved forward one block for each cached block in processMessage.
    */
   public int blockX;
   public int blockY;
   private ViewState state;
   private int[] cachedInts = null;
   /**
    * Last host name read from a code 8 entry; getText returns it.
    */
   private String text = "";
   TileCache cache;
   VideoDecoder decoder;
   int offsetX = 0;
   int offsetY = 0;
   /**
    * Holds one whole frame across several packets. The constructor allocates frameBufferSize
    * bytes, releaseBuffer drops the array, and a frame-start command allocates it again.
    */
   byte[] frameBuffer = null;
   int frameBufferSize = 6000000;
   /**
    * Count of bytes now in frameBuffer. It returns to 0 at frame start, at frame end and when the
    * header check fails.
    */
   int frameLength = 0;
   int lastFrameIndex = -1;
   int decodedCount = 0;
   int cursorIndex = -1;
   int lastMode = -1;
   boolean skipNext = false;
   Rectangle clipRect = null;
   KNProductImp productImp;
   FrameRenderer renderer;
   ScreenInfo screenSize;
   DisplayState displayState;
   ViewerSettings settings;
   /**
    * When true, block packets use decoder stage 3 instead of stage 2.
    */
   boolean fastPath;
   /**
    * Set by onUpdateRect. Once it is true, a frame end redraws an empty region and counts the
    * frame for statistics instead of redrawing the whole screen.
    */
   boolean updateReceived;
   boolean initialFrame = true;
   /**
    * Recomputed on each processMessage call from the screen size. At 1024x768 it is 1024*768/256 =
    * 3072, then *2/3 = 2048.
    */
   int rowBudget;
   boolean moveQueued = false;
   boolean lastPreviewMode = false;
   boolean partialUpdate = false;
   /**
    * Decoder mode taken from a code 0 entry (96 to 99). Mode 99 turns cached blocks into a forced
    * full frame, and mode 98 makes block packets carry a third byte with the bit count.
    */
   int modeCode = 99;
   int sessionState = -1;
   private String title = null;
   int frameCount = 0;
   boolean sentSessionInfo = false;
   int frameNumber = 0;
   /**
    * Payload bytes plus 4 for each video packet since the last statistics window; updateStats
    * derives throughput from it and then clears it.
    */
   int bytesReceived = 0;
   int spareCounter = 0;
   Rectangle dirtyRect = new Rectangle(0, 0, 0, 0);
   /**
    * Working buffer that each packet's payload is copied into before it is read. Case 2 reads its
    * geometry from whatever it last held.
    */
   byte[] scratch = new byte[4096];
   /**
    * Byte count returned by the decoder. The next decode call adds it to the new packet's bytes.
    */
   int decodedTotal = 0;
   /**
    * False until a frame's first decodeFrame call, which is the one that passes the whole buffer
    * and the offset past the 4 magic bytes.
    */
   boolean headerParsed = false;
   WritableRaster raster;
   long frameStartTime = 0L;
   int pendingCapacity = 300;
   /**
    * Outgoing frame buffer. It is replaced with a larger one when a payload plus its 2 header
    * bytes would not fit, and it never shrinks.
    */
   byte[] pendingBuffer = new byte[this.pendingCapacity];
   final boolean enabled = true;
   /**
    * Two frame counters for the current statistics window, indexed by beginFrame's slot;
    * processMessage counts frame ends in slot 0.
    */
   int[] frameCounts = new int[2];
   int[] lastCounts = new int[2];
   long windowStartTime = 0L;
   long lastStatsTime = 0L;
   /**
    * Reused for the 30-byte settings packet and the 2-byte refresh packet.
    */
   byte[] sendBuffer = new byte[64];
   /**
    * True until the first sendMouse call sends its packet. That first packet carries flag 0x80,
    * and later packets carry 0x40 only when the detail level or the low-color flag changed.
    */
   boolean firstGeometry = true;
   int lastTvMode = 0;
   int lastSoftKey = 0;
   int lastFlags = 0xFFFFFFFF;
   /**
    * sendMouse sets inputPending and clears retryCount. While it stays set, up to five later
    * geometry packets with byte 9 zero only raise retryCount before settings are sent again.
    */
   boolean inputPending = false;
   int retryCount = 0;
   boolean idleFlag = false;
   /**
    * Last window size sent by sendResolution. Starting at -1 means the first call always differs
    * and sends.
    */
   int lastWidth = -1;
   int lastHeight = -1;

   /**
    * Takes the renderer, screen info and display state from the product object and the settings
    * from the global store. It allocates the frame buffer and sets up the decoder.
    */
   public FrameSink(KNProductImp p) {
      if (AppContext.getInstance().getFeatures().isEnabled(2019)) {
         this.modeCode = 99;
      }

      this.sessionState = 0;
      this.productImp = p;
      this.renderer = this.productImp.listener;
      this.screenSize = this.productImp.getScreenInfo();
      this.displayState = this.productImp.displayState;
      this.settings = AppContext.getInstance().getStore();
      this.state = new ViewState();
      this.cache = new TileCache();
      this.blockX = 0;
      this.blockY = 0;
      this.frameBuffer = new byte[this.frameBufferSize];
      this.text = "";
      this.decoder = new VideoDecoder();
      // Hands the decoder config value 2003 along with this object, which is an UpdateListener.
      this.decoder.init(this.productImp.context.getConfig().getValue(2003), this);
      this.frameCounts[1] = 0;
      this.frameCounts[0] = 0;
      this.lastCounts[0] = 0;
      this.lastCounts[1] = 0;
   }

   /**
    * Frees the large frame buffer; a later frame-start command (command 2) allocates it again.
    */
   void releaseBuffer() {
      this.frameBuffer = null;
   }

   /**
    * Parses a frame or control packet, feeds video data to the decoder,
    * applies screen and session settings, and pushes updates to the renderer.
    */
   public int processMessage(byte[] header, byte[] body) {
      // Bit 7 of header byte 1 is the cached flag and bits 4-6 are the message type. Bits 0-1 are
      // the high bits of a 10-bit length whose low byte is header byte 0. For header {0x10, 0x91},
      // cached is 1, type is 1 and len is 256 | 16 = 272.
      int cached = (header[1] >>> 7 & 1) > 0 ? 1 : 0;
      int messageType = (header[1] & 112) >>> 4;
      int len = (header[1] & 3) << 8 | header[0] & 255;
      int idx = 0;
      int screenWidth = this.productImp.getScreenInfo().width;
      int screenHeight = this.productImp.getScreenInfo().height;
      this.rowBudget = screenWidth * screenHeight / 256 * 2 / 3;
      int spare = 0;
      // Return value. It becomes 1 when the decoder still reports more than 1000 pending after a
      // frame ends; otherwise it stays 0.
      int state = 0;
      switch (messageType) {
         case 1:
         case 4: {
            // Types 1 and 4 take the same path and differ only in the raw-mode setting given to
            // the decoder.
            boolean hasRaw = messageType == 1;
            this.decoder.setRawMode(hasRaw ? 1 : 0);
            this.bytesReceived += len + 4;
            // -1 means a block packet with no command byte. 0 is frame start, 1 is continuation
            // and 2 is frame end.
            byte dataCode = -1;
            if ((header[1] & 4) != 0) {
               // low nibble: command, high nibble: number of bytes that follow
               this.productImp.writeEncrypted(body, len, 1);
               ++len;
               byte cmd = (byte) (body[0] & 15);
               int packetBytes = (body[0] & 240) >>> 4;
               ++idx;
               this.productImp.writeEncrypted(body, len, packetBytes);
               len += packetBytes;
               System.arraycopy(body, idx, this.scratch, 0, packetBytes);
               idx += packetBytes;
               switch (cmd) {
                  case 0:
                  case 1: {
                     // A quality byte of zero leaves the decoder unchanged. Only screen 0 reports
                     // the new quality to the renderer as event 17.
                     int quality = this.scratch[0] & 255;
                     if (quality != 0) {
                        this.decoder.setQuality(quality);
                        if (this.productImp.screenIndex == 0) {
                           ViewEvent evt1 = new ViewEvent();
                           evt1.value = quality;
                           this.productImp.listener.drawCell(this.productImp.screenIndex, 17, evt1);
                        }
                     }
                     break;
                  }
                  case 2:
                     // Frame start: allocates the buffer again if it was released, clears the
                     // length and decode state, and stamps the start time.
                     if (this.frameBuffer == null) {
                        this.frameBuffer = new byte[this.frameBufferSize];
                     }

                     this.frameLength = 0;
                     dataCode = 0;
                     this.decodedTotal = 0;
                     this.headerParsed = false;
                     this.frameStartTime = System.currentTimeMillis();
                     break;
                  case 3:
                     dataCode = 1;
                     break;
                  case 4: {
                     dataCode = 2;
                     // Checks the last four bytes of the frame against a fixed trailer. A mismatch
                     // only prints a message, and frame-end handling goes on either way.
                     int toDecode = this.frameLength;
                     if (this.frameLength > 0) {
                        int c1 = this.frameBuffer[this.frameLength - 1 - 3] & 255;
                        if (this.frameBuffer[this.frameLength - 1 - 0] == 33
                                && this.frameBuffer[this.frameLength - 1 - 1] == 67
                                && this.frameBuffer[this.frameLength - 1 - 2] == 101 && c1 == 135) {
                           break;
                        }
                        System.out.println("tail error");
                     }
                     break;
                  }
                  case 5:
                  case 6:
                     break;
                  default:
                     // Any other command drops the packet and returns 0.
                     return 0;
               }
            }

            if (dataCode >= 0) {
               int packetBytes = len - idx;
               System.arraycopy(body, idx, this.scratch, 0, packetBytes);
               int packetEnd = len;
               System.arraycopy(this.scratch, 0, this.frameBuffer, this.frameLength, packetBytes);
               this.frameLength += packetBytes;
               // every frame starts with the magic bytes 0x12 0x34 0x56 0x78
               if (this.frameLength < 4 || this.frameBuffer[0] == 18 && this.frameBuffer[1] == 52
                       && this.frameBuffer[2] == 86 && this.frameBuffer[3] == 120) {
                  // Decoding starts only once there is data past the 4-byte header.
                  if (this.frameLength > 4) {
                     if (this.raster == null) {
                        // The raster is fetched once per frame and cleared at frame end.
                        this.raster = this.renderer.getFrameImage(this.productImp.screenIndex).getRaster();
                     }

                     if (!this.headerParsed) {
                        this.headerParsed = true;
                        // First decode call: it starts at offset 4, past the magic bytes. pending
                        // is this packet's data plus any leftover count, which is 0 right after
                        // frame start.
                        int pending = packetBytes + this.decodedTotal;
                        this.decoder.setStage(1);
                        // A height of 0 means the screen size is not known yet, so data is
                        // buffered but not decoded.
                        if (this.screenSize.height > 0) {
                           this.decodedTotal = this.decoder.decodeFrame(this.frameBuffer, 4, pending, false,
                                   screenWidth, screenHeight, this.raster);
                        }
                     } else {
                        // Later packets only add up until 8192 bytes are pending or the frame
                        // ends. For 3000-byte packets, pending goes 3000, 6000, 9000, and only the
                        // third call decodes; until then the break leaves the switch.
                        int pending = packetBytes + this.decodedTotal;
                        this.decodedTotal = pending;
                        boolean last = false;
                        if (dataCode == 2) {
                           last = true;
                        }

                        if (!last && pending < 8192) {
                           break;
                        }

                        if (this.screenSize.height > 0) {
                           this.decodedTotal = this.decoder.decodeFrame(pending, last, this.raster);
                        }
                     }
                  }

                  if (dataCode == 2) {
                     ++this.frameNumber;
                     // Before any decoder callback has arrived, the whole screen is redrawn; after
                     // that, an empty region is flushed and the frame counts toward statistics.
                     if (!this.updateReceived) {
                        if (this.screenSize.height > 0) {
                           this.renderer.updateRegion(this.productImp.screenIndex, 0, 0, screenWidth, screenHeight, true);
                           this.initialFrame = false;
                        }
                     } else {
                        if (this.screenSize.height > 0) {
                           this.renderer.updateRegion(this.productImp.screenIndex, 0, 0, 0, 0, true);
                        }

                        // The statistics window opens on the first counted frame.
                        if (this.windowStartTime == 0L) {
                           this.windowStartTime = System.currentTimeMillis();
                        }

                        ++this.frameCounts[0];
                        this.updateStats();
                     }

                     this.frameLength = 0;
                     this.raster = null;
                     this.decodedTotal = 0;
                     this.headerParsed = false;
                     if (this.decoder.pendingSize() > 1000) {
                        state = 1;
                     }
                  }
                  break;
               } else {
                  // A bad header drops everything buffered; decoding starts again with the next
                  // data.
                  this.frameLength = 0;
                  this.headerParsed = false;
                  System.out.println("Head error");
                  break;
               }
            } else {
               // Default bit count for a block. In mode 98 it is replaced by a third byte in the
               // packet.
               int bits = 32;
               int forcedFrame = cached;
               this.decoder.forceFullFrame = false;
               // In mode 99 a cached block is not skipped: the decoder is told to force a full
               // frame, and the coordinates are still read from the packet. In other modes a
               // cached block only moves the position on by one.
               if (cached != 0 && this.modeCode == 99) {
                  forcedFrame = 0;
                  this.decoder.forceFullFrame = true;
               }

               if (forcedFrame != 0) {
                  ++this.blockX;
                  // Wraps to the next row at screenWidth / 16 blocks. At width 1024 there are 64
                  // blocks per row, so a cached block after blockX 63 goes to blockX 0 of the next
                  // row.
                  if (this.blockX >= screenWidth >>> 4) {
                     ++this.blockY;
                     this.blockX = 0;
                  }
               } else {
                  this.productImp.writeEncrypted(body, len, 2);
                  len += 2;
                  this.scratch[0] = body[idx];
                  this.scratch[1] = body[idx + 1];
                  idx += 2;
                  if (this.modeCode == 98) {
                     this.scratch[2] = body[idx];
                     ++idx;
                     this.blockX = this.scratch[0] & 255;
                     this.blockY = this.scratch[1] & 255;
                     bits = this.scratch[2] & 255;
                  } else {
                     this.blockX = this.scratch[0] & 255;
                     this.blockY = this.scratch[1] & 255;
                  }
               }

               // Zeroes seven bytes starting one past the end of the data as padding for the
               // decoder.
               System.arraycopy(body, idx, this.scratch, 0, len - idx);
               Arrays.fill(this.scratch, len - idx + 1, len - idx + 8, (byte) 0);
               int dataLen = len - idx;
               // A block with no data bytes is ignored.
               if (dataLen < 1) {
                  break;
               }

               this.decoder.setScreenSize(screenWidth, screenHeight);
               if (!this.fastPath) {
                  this.decoder.setStage(2);
               } else if (dataLen > 0) {
                  this.decoder.setStage(3);
               }

               // While the width is still 0, a preset size from the product object, when present,
               // is used as the screen size.
               if (this.productImp.hasPresetSize() && this.screenSize.width == 0 && this.productImp.presetSize != null) {
                  this.screenSize.width = this.productImp.presetSize.width;
                  this.screenSize.height = this.productImp.presetSize.height;
               }

               // Blocks that start beyond the screen are dropped. At height 768, blockY 49 gives
               // 784 and is skipped.
               if (this.screenSize.width < this.blockX * 16 || this.screenSize.height < this.blockY * 16) {
                  break;
               }

               this.raster = this.renderer.getFrameImage(this.productImp.screenIndex).getRaster();
               int tileSize = 16;
               // decodeBlock returns the cell size in pixels, which scales the block position for
               // the redraw region.
               int cell = this.decoder.decodeBlock(bits, this.blockX, this.blockY, this.scratch, dataLen, this.raster);
               ++this.frameCount;
               // partialUpdate is set just before the test, so the region is queued with the last
               // argument false.
               this.partialUpdate = true;
               if (!this.partialUpdate) {
                  this.renderer.updateRegion(this.productImp.screenIndex, this.blockX * cell, this.blockY * cell, cell, cell, true);
               } else {
                  int cellX = this.blockX * cell;
                  int cellY = this.blockY * cell;
                  this.renderer.updateRegion(this.productImp.screenIndex, cellX, cellY, cell, cell, false);
               }

               // Cleared after each block so the next block fetches the raster again.
               this.raster = null;
            }
            break;
         }
         case 2: {
            // An empty type 2 packet first sends the 8 geometry bytes still held in scratch. The
            // display is then reset, with offsets zeroed and the cursor position cleared.
            if (len == 0) {
               this.productImp.sendRaw(this.scratch, 8);
            }

            int areaX = (this.scratch[0] & 255) + ((this.scratch[1] & 255) << 8);
            int areaY = (this.scratch[2] & 255) + ((this.scratch[3] & 255) << 8);
            int areaWidth = (this.scratch[4] & 255) + ((this.scratch[5] & 255) << 8);
            int areaHeight = (this.scratch[6] & 255) + ((this.scratch[7] & 255) << 8);
            this.offsetY = 0;
            this.offsetX = 0;
            this.renderer.resetDisplay(this.productImp.screenIndex);
            this.productImp.setCursorPosition((Point) null);
            break;
         }
         // Type 3 packets are accepted and ignored.
         case 3:
            break;
         default:
            // Unknown types print a message and return 0.
            System.out.println("==========================Unknow message type" + messageType);
            return 0;
         case 6: {
            // The first 10 bytes hold the width in bytes 0-1 and the height in bytes 2-3, both
            // little-endian. Byte 8 is the refresh rate, and byte 9 being zero triggers a settings
            // resend below.
            this.productImp.writeEncrypted(body, len, 10);
            System.arraycopy(body, idx, this.scratch, 0, 10);
            idx += 10;
            int newWidth = this.scratch[0] & 255 | (this.scratch[1] & 255) << 8;
            int newHeight = this.scratch[2] & 255 | (this.scratch[3] & 255) << 8;
            int rate = this.scratch[8] & 255;
            SessionWindow sessionWindow = SessionController.getCurrentWindow();
            // In preview mode a reported width of 80 is treated as 1024x768.
            if (newWidth == 80 && sessionWindow.isPreviewMode()) {
               newWidth = 1024;
               newHeight = 768;
            }

            // && binds tighter than ||, so the preview-mode comparison applies only when a window
            // exists. A change in size or rate alone is enough to enter.
            if (sessionWindow != null && sessionWindow.isPreviewMode() != this.lastPreviewMode || this.screenSize.width != newWidth
                    || this.screenSize.height != newHeight || this.screenSize.reportedRate != rate) {
               if (sessionWindow != null) {
                  this.lastPreviewMode = sessionWindow.isPreviewMode();
               }

               // The screen size is zeroed first and stays 0x0 unless the rate is supported. For
               // example, 1920x1080 at 60 is accepted, but at 59 the screen stays 0x0. Rate 0
               // pushes the zeroed size to the renderer, and rate 255 leaves the renderer as it
               // was.
               this.screenSize.reportedRate = rate;
               this.inputPending = false;
               this.screenSize.refreshRate = 0;
               this.screenSize.height = 0;
               this.screenSize.width = 0;
               this.productImp.hostInfo.resolution.width = this.screenSize.width;
               this.productImp.hostInfo.resolution.height = this.screenSize.height;
               if (rate != 0 && rate != 255) {
                  if (this.isSupportedFormat(newWidth, newHeight, rate)) {
                     byte[] savedBuf = this.scratch;
                     this.screenSize.width = newWidth;
                     this.screenSize.height = newHeight;
                     this.screenSize.refreshRate = rate;
                     // An active session immediately resends its settings for the new geometry.
                     if (this.productImp.isActive()) {
                        this.sendMouse((Point) null);
                     }

                     this.productImp.hostInfo.resolution.width = this.screenSize.width;
                     this.productImp.hostInfo.resolution.height = this.screenSize.height;
                     this.renderer.setScreen(this.productImp.screenIndex, this.screenSize);
                  }
               } else if (rate == 0) {
                  this.renderer.setScreen(this.productImp.screenIndex, this.screenSize);
               }
            }

            // When byte 9 is zero, settings are resent. While an earlier send is still pending, up
            // to five such packets are skipped before sending again.
            if (this.screenSize.width > 0 && rate > 0 && this.scratch[9] == 0 && this.productImp.isActive()) {
               if (this.inputPending && this.retryCount < 5) {
                  ++this.retryCount;
               } else {
                  byte[] savedBuf = this.scratch;
                  this.sendMouse((Point) null);
               }
            }

            // the rest of the packet is a list of 2-byte code / 2-byte value entries
            int pos = 2;
            // Copy kept so a status change can be reported once after all entries are read.
            DisplayState oldState = new DisplayState(this.displayState);
            int hostInfo = 0;
            // stopped is cleared here and set again only by a code 16 entry; a change is reported
            // as event 101 after the loop.
            boolean wasStopped = this.productImp.stopped;
            this.productImp.stopped = false;

            while (pos < len) {
               // Each pass copies len bytes of the body from offset 10 into scratch again and
               // reads the entry at pos.
               System.arraycopy(body, idx, this.scratch, 0, len);
               int code = this.scratch[pos] & 255 | (this.scratch[pos + 1] & 255) << 8;
               int value = this.scratch[pos + 2] & 255 | (this.scratch[pos + 3] & 255) << 8;
               pos += 4;
               // Only modes 96 to 99 are accepted, and changing mode resets the decoder state.
               if (code == 0) {
                  if (value == 96 || value == 97 || value == 98 || value == 99) {
                     if (this.modeCode != value) {
                        this.modeCode = value;
                        this.decoder.mode = this.modeCode;
                        this.decoder.resetState();
                     }
                  }
               } else if (code == 1) {
                  // The meaning is inverted: a nonzero value gives status 0 and zero gives status
                  // 1.
                  if (value != 0) {
                     this.displayState.status = 0;
                  } else {
                     this.displayState.status = 1;
                  }
               } else if (code == 3) {
                  // The value's high byte becomes the event value and its low byte the extra
                  // value.
                  ViewEvent evt2 = new ViewEvent();
                  evt2.value = value >> 8 & 255;
                  evt2.extraValue = value & 255;
                  this.renderer.drawCell(this.productImp.screenIndex, 6, evt2);
               } else {
                  int mappedMode;
                  if (code == 4) {
                     mappedMode = this.normalizeMode(value & 255);
                     ViewEvent evt3 = new ViewEvent();
                     evt3.value = mappedMode;
                     this.productImp.videoSender.setMode(mappedMode);
                     this.renderer.drawCell(this.productImp.screenIndex, 4, evt3);
                  } else if (code == 5) {
                     mappedMode = value & 255;
                     ViewEvent evt4 = new ViewEvent();
                     evt4.value = mappedMode;
                     this.renderer.drawCell(this.productImp.screenIndex, 9, evt4);
                  } else if (code == 6) {
                     // Reads a 4-byte host id that follows the entry, held for a later code 7
                     // entry. An id of -1 clears the title and port name and sets changeState 2.
                     hostInfo = ByteUtil.readInt(this.scratch, pos);
                     pos += 4;
                     if (hostInfo == -1) {
                        this.title = null;
                        this.productImp.hostInfo.portName = "";
                        this.productImp.hostInfo.changeState = 2;
                     }
                  } else if (code == 7) {
                     // value is the string length. Unless bits 16-23 of the id are 255, any prefix
                     // up to "] " is replaced by the id bytes, each plus one and shown as two
                     // digits; the last two bytes are left out when they are 255. Id 0x00010203
                     // gives "[01-02-03-04] name", and id 0x0001FFFF gives "[01-02] name".
                     String label = ByteUtil.readString(this.scratch, pos, value);
                     if ((hostInfo >> 16 & 255) != 255) {
                        int prefixEnd = label.indexOf("] ");
                        if (prefixEnd >= 0) {
                           label = label.substring(prefixEnd + 2);
                        }

                        int[] secondStage = new int[]{hostInfo >> 24 & 255,
                                hostInfo >> 16 & 255, hostInfo >> 8 & 255, hostInfo & 255};
                        String newTitle = String.format("[%02d-%02d", secondStage[0] + 1, secondStage[1] + 1);
                        if (secondStage[2] != 255) {
                           newTitle = newTitle + String.format("-%02d", secondStage[2] + 1);
                        }

                        if (secondStage[3] != 255) {
                           newTitle = newTitle + String.format("-%02d", secondStage[3] + 1);
                        }

                        newTitle = newTitle + "] ";
                        label = newTitle + label;
                     }

                     pos += value;
                     if (!label.equals(this.productImp.hostInfo.portName)) {
                        this.productImp.hostInfo.portName = label;
                        this.productImp.hostInfo.changeState = 1;
                     }
                  } else if (code == 8) {
                     // Host name: stored, marked as changed when it differs, and shown in the
                     // toolbar.
                     this.text = ByteUtil.readString(this.scratch, pos, value);
                     if (!this.text.equals(this.productImp.hostInfo.hostName)) {
                        this.productImp.hostInfo.hostName = this.text;
                        this.productImp.hostInfo.changeState = 1;
                     }

                     pos += value;
                     SessionController.getCurrentWindow().getToolbar().setHostName(this.text);
                  } else if (code == 10) {
                     // Maps the device language code to a LanguageManager code. With extended
                     // languages, 8 maps to 10 and 9 to 9; without them, only 3 maps to 4 and
                     // every other value to 1. The UI text reloads only when the language changes.
                     int oldLang = LanguageManager.getInstance().getLanguage();
                     int newLang;
                     if (!AppContext.extendedLanguages) {
                        if (value == 3) {
                           newLang = 4;
                        } else {
                           newLang = 1;
                        }
                     } else if (value == 1) {
                        newLang = 2;
                     } else if (value == 2) {
                        newLang = 3;
                     } else if (value == 4) {
                        newLang = 5;
                     } else if (value == 5) {
                        newLang = 6;
                     } else if (value == 6) {
                        newLang = 7;
                     } else if (value == 7) {
                        newLang = 8;
                     } else if (value == 8) {
                        newLang = 10;
                     } else if (value == 9) {
                        newLang = 9;
                     } else if (value == 3) {
                        newLang = 4;
                     } else {
                        newLang = 1;
                     }

                     if (oldLang != newLang) {
                        LanguageManager.getInstance().setLanguage(newLang);
                        AppContext.getInstance().getLocalizer().reload();
                        this.productImp.mainPanel.updateText();
                        SessionController.getCurrentWindow().getToolbar().refresh();
                     }
                  } else if (code != 11 && code != 12) {
                     if (code == 13) {
                        ByteUtil.readString(this.scratch, pos, value);
                        pos += value;
                     } else if (code == 14) {
                        mappedMode = this.normalizeMode(value & 255);
                        ViewEvent evt5 = new ViewEvent();
                        evt5.value = mappedMode;
                        this.renderer.drawCell(this.productImp.screenIndex, 11, evt5);
                     } else if (code == 16) {
                        // pos steps back 2 so the key is the entry's value bytes plus the two
                        // bytes after them, stored in reverse order. The +4 below makes the whole
                        // entry 6 bytes long.
                        this.productImp.stopped = true;
                        pos -= 2;
                        this.productImp.headerKey[0] = this.scratch[pos + 3];
                        this.productImp.headerKey[1] = this.scratch[pos + 2];
                        this.productImp.headerKey[2] = this.scratch[pos + 1];
                        this.productImp.headerKey[3] = this.scratch[pos + 0];
                        this.productImp.tvwallManager.update(this.productImp.headerKey);
                        pos += 4;
                     } else if (code == 17) {
                        // Passes the value's low byte to the product object as option 202.
                        this.productImp.setOption(202, value & 255);
                     }
                  }
               }
            }

            if (wasStopped != this.productImp.stopped) {
               ViewEvent evt6 = new ViewEvent();
               evt6.active = this.productImp.stopped;
               evt6.data = this.productImp.headerKey;
               this.renderer.drawCell(this.productImp.screenIndex, 101, evt6);
            }

            if (oldState.status != this.displayState.status) {
               ViewEvent evt7 = new ViewEvent();
               evt7.displayState = this.displayState;
               this.renderer.drawCell(this.productImp.screenIndex, 1, evt7);
            }

            // The display option is reported as event 13 only once in the life of this object.
            if (!this.sentSessionInfo) {
               ViewEvent evt8 = new ViewEvent();
               evt8.value = AppContext.getInstance().getStore().getDisplayOption();
               this.renderer.drawCell(this.productImp.screenIndex, 13, evt8);
               this.sentSessionInfo = true;
            }
            break;
         }
         case 7:
            // When byte 0 matches a fixed marker, bits 1, 2, 0, 3 and 4 of byte 1 give the five
            // renderer flags in that order.
            if (body[0] == -19) {
               this.productImp.listener.setFlags(this.productImp.screenIndex, (body[1] & 2) != 0, (body[1] & 4) != 0,
                       (body[1] & 1) != 0, (body[1] & 8) != 0, (body[1] & 16) != 0);
            }
            break;
      }

      return state;
   }

   /**
    * Returns its argument unchanged: values 0 to 6 map to themselves and any other value falls
    * through the switch as given.
    */
   int normalizeMode(int mode) {
      switch (mode) {
         case 0:
            mode = 0;
            break;
         case 1:
            mode = 1;
            break;
         case 2:
            mode = 2;
            break;
         case 3:
            mode = 3;
            break;
         case 4:
            mode = 4;
            break;
         case 5:
            mode = 5;
            break;
         case 6:
            mode = 6;
      }

      return mode;
   }

   /**
    * Returns its argument unchanged for every input, in the same way as normalizeMode.
    */
   int normalizeFlag(int flag) {
      switch (flag) {
         case 1:
            flag = 1;
            break;
         case 2:
            flag = 2;
            break;
         case 3:
            flag = 3;
            break;
         case 4:
            flag = 4;
            break;
         case 5:
            flag = 5;
            break;
         case 6:
            flag = 6;
      }

      return flag;
   }

   /**
    * Prefixes the payload with a length byte and a type byte, then writes length + 2 bytes. Only
    * the low 8 bits of the length are kept. A 30-byte payload with type 96 becomes [30, 96,
    * payload] and writes 32 bytes. A length of zero or less sends nothing.
    */
   public void sendPacket(byte[] payload, int length, byte nibble) {
      if (length > 0) {
         if (length + 2 > this.pendingCapacity) {
            this.pendingCapacity = length + 2;
            this.pendingBuffer = new byte[this.pendingCapacity];
         }

         this.pendingBuffer[0] = (byte) (length & 255);
         this.pendingBuffer[1] = nibble;

         for (int i = 0; i < length; i++) {
            this.pendingBuffer[i + 2] = payload[i];
         }

         this.productImp.writeBytes(this.pendingBuffer, 0, length + 2);
      }
   }

   /**
    * Aggregates recent frame/bandwidth counters and pushes rolling statistics
    * into the shared KVM product model every sample window.
    */
   void updateStats() {
      // Runs at most once every 1500 ms and does nothing in between. For example, 47 frames over
      // 1500 ms gives fps 31 and decimal 470000/1500 - 310 = 3, read as 31.3. 3,072,000 bytes over
      // 1500 ms gives throughput 2000, and the bandwidth text becomes "15.6".
      if (System.currentTimeMillis() - this.windowStartTime >= 1500L) {
         // Uses the smaller of the two counters, or the larger one when either is zero.
         int frames = Math.min(this.frameCounts[0], this.frameCounts[1]);
         if (this.frameCounts[0] == 0 || this.frameCounts[1] == 0) {
            frames = Math.max(this.frameCounts[0], this.frameCounts[1]);
         }

         long delta = System.currentTimeMillis() - this.windowStartTime;
         int fps = (int) (frames * 1000 / delta);
         int fpsOffset = (int) (frames * 10000 / delta) - fps * 10;
         long throughput = this.bytesReceived * 1000L / delta / 1024L;
         this.productImp.hostInfo.fps = fps;
         this.productImp.hostInfo.fpsDecimal = fpsOffset;
         this.productImp.hostInfo.throughput = throughput;
         long kbits = throughput * 8L;
         this.productImp.hostInfo.bandwidth = "" + kbits / 1024L + "." + kbits * 10L / 1024L % 10L;
         this.productImp.hostInfo.changeState = 1;
         this.windowStartTime = System.currentTimeMillis();
         this.frameCounts[1] = 0;
         this.frameCounts[0] = 0;
         this.lastCounts[0] = 0;
         this.lastCounts[1] = 0;
         this.bytesReceived = 0;
         this.lastStatsTime = System.currentTimeMillis();
      }
   }

   /**
    * Starts a frame for slot 0 (kind 0) or slot 1 (any other kind). If any blocks were decoded
    * since the last frame start, their queued updates are flushed first. The frame is then counted
    * and the statistics window is checked.
    */
   void beginFrame(int kind) {
      int screenWidth = this.productImp.getScreenInfo().width;
      int screenHeight = this.productImp.getScreenInfo().height;
      int slot = 0;
      if (kind != 0) {
         slot = 1;
      }

      if (this.renderer != null) {
         if (this.frameCount > 0) {
            this.renderer.updateRegion(this.productImp.screenIndex, 0, 0, 0, 0, true);
         }

         this.dirtyRect.width = 0;
         this.frameCounts[slot]++;
         if (this.windowStartTime == 0L) {
            this.windowStartTime = System.currentTimeMillis();
            this.lastStatsTime = System.currentTimeMillis();
            // On the very first frame the window opens and the count just added is reset, so that
            // frame is not counted.
            this.frameCounts[slot] = 0;
            this.bytesReceived = 0;
         } else {
            this.updateStats();
         }

         this.frameCount = 0;
      }

      this.partialUpdate = true;
   }

   /**
    * Sends the current view offset and video settings to the device.
    * Nothing is sent before the screen size is known or in preview mode.
    */
   public void sendMouse(Point pos) {
      if (this.screenSize.width == 0) {
         return;
      }

      if (SessionController.getCurrentWindow().isPreviewMode()) {
         return;
      }

      if (this.productImp.screenIndex == 0) {
         ViewEvent evt = new ViewEvent();
         evt.value = this.settings.getQuality();
         this.productImp.listener.drawCell(this.productImp.screenIndex, 17, evt);
      }

      // These flags are set before the soft-key check below, so they change even when that check
      // returns without sending.
      this.moveQueued = true;
      this.inputPending = true;
      this.retryCount = 0;
      int newOffsetX = this.offsetX;
      int newOffsetY = this.offsetY;
      int wheel = 0;
      // an x of -1000 carries a soft-key value in y instead of an offset
      if (pos != null && pos.x == -1000) {
         wheel = pos.y;
         // Repeating the last soft-key value sends nothing.
         if (wheel == this.lastSoftKey) {
            return;
         }
      } else if (pos != null) {
         newOffsetX += pos.x;
         newOffsetY += pos.y;
      }

      int moved = 0;
      if (this.offsetX != newOffsetX || this.offsetY != newOffsetY) {
         moved = 1;
      }

      this.offsetX = newOffsetX;
      this.offsetY = newOffsetY;
      int bit = 0;
      int quality = this.settings.getQuality();
      // Quality is clamped to the range 25 to 95, so 10 is sent as 25 and 100 as 95.
      if (quality < 25) {
         quality = 25;
      }

      int clampedQuality = quality > 95 ? 95 : quality;
      // Bit 0 is the low-color setting; 0x80 and 0x40 are added below for the first packet and for
      // a change in settings.
      int flags = 0;
      if (this.settings.isLowColor()) {
         flags = 1;
      }

      if (this.firstGeometry) {
         this.lastTvMode = this.settings.getDetailLevel();
         this.lastFlags = flags;
      }

      if (this.firstGeometry) {
         flags |= 0x80;
      } else if (this.settings.getDetailLevel() != this.lastTvMode || this.lastFlags != flags) {
         this.lastTvMode = this.settings.getDetailLevel();
         this.lastFlags = flags;
         flags |= 0x40;
      }

      this.sendBuffer[0] = 86;
      this.sendBuffer[1] = 14;
      if (this.settings.isExtendedMode()) {
         this.sendBuffer[2] = 1;
         this.sendBuffer[3] = 2;
      } else {
         this.sendBuffer[2] = 0;
         this.sendBuffer[3] = 2;
      }

      // Bytes 4 to 19 are little-endian 16-bit pairs: height, offsetY, width, offsetX, quality,
      // refresh rate, flags and detail level.
      this.sendBuffer[4] = (byte) (this.screenSize.height & 255);
      this.sendBuffer[5] = (byte) ((this.screenSize.height & '\uff00') >>> 8);
      this.sendBuffer[6] = (byte) (this.offsetY & 255);
      this.sendBuffer[7] = (byte) ((this.offsetY & '\uff00') >>> 8);
      this.sendBuffer[8] = (byte) (this.screenSize.width & 255);
      this.sendBuffer[9] = (byte) ((this.screenSize.width & '\uff00') >>> 8);
      this.sendBuffer[10] = (byte) (this.offsetX & 255);
      this.sendBuffer[11] = (byte) ((this.offsetX & '\uff00') >>> 8);
      this.sendBuffer[12] = (byte) (clampedQuality & 255);
      this.sendBuffer[13] = (byte) ((clampedQuality & '\uff00') >>> 8);
      this.sendBuffer[14] = (byte) (this.screenSize.refreshRate & 255);
      this.sendBuffer[15] = (byte) ((this.screenSize.refreshRate & '\uff00') >>> 8);
      this.sendBuffer[16] = (byte) (flags & 255);
      this.sendBuffer[17] = (byte) ((flags & '\uff00') >>> 8);
      // The low byte holds 10 minus the detail level, while the high byte takes the detail level
      // itself. Detail level 3 gives bytes 7 and 0.
      this.sendBuffer[18] = (byte) (10 - this.settings.getDetailLevel() & 255);
      this.sendBuffer[19] = (byte) ((this.settings.getDetailLevel() & '\uff00') >>> 8);
      this.sendBuffer[20] = (byte) (wheel > 0 ? 91 : 88);
      this.sendBuffer[21] = 69;
      this.sendBuffer[22] = 0;
      // 1 when this call changed the offset, else 0.
      this.sendBuffer[23] = (byte) moved;
      if (this.settings.isRateLimited()) {
         this.sendBuffer[24] = (byte) (this.settings.getRateLimit() & 255);
         this.sendBuffer[25] = (byte) (this.settings.getRateLimit() >> 8 & 255);
      } else {
         this.sendBuffer[24] = 0;
         this.sendBuffer[25] = 0;
      }

      // Byte 26 is 1 when the local cursor setting is off.
      if (!this.settings.isLocalCursor()) {
         this.sendBuffer[26] = 1;
         this.sendBuffer[27] = 0;
      } else {
         this.sendBuffer[26] = 0;
         this.sendBuffer[27] = 0;
      }

      // Byte 29 carries 64 when the soft-key setting changed since the last packet. The first
      // packet never carries it.
      if (!this.firstGeometry && this.lastSoftKey != this.settings.getSoftKey()) {
         this.sendBuffer[29] = 64;
         this.lastSoftKey = this.settings.getSoftKey();
      } else {
         this.sendBuffer[29] = 0;
         this.lastSoftKey = this.settings.getSoftKey();
      }

      this.sendBuffer[28] = (byte) this.settings.getSoftKey();
      // A soft-key value passed in through pos overrides the setting and always carries the change
      // marker.
      if (wheel > 0) {
         this.lastSoftKey = wheel;
         this.sendBuffer[28] = (byte) wheel;
         this.sendBuffer[29] = 64;
      }

      // Sent with type 96; the offsets then return to zero and the window size is also sent if it
      // changed.
      this.sendPacket(this.sendBuffer, 30, (byte) 96);
      this.firstGeometry = false;
      this.offsetX = 0;
      this.offsetY = 0;
      this.sendResolution(false);
   }

   public void requestRefresh() {
      // Clearing inputPending lets the next geometry packet with byte 9 zero resend settings
      // straight away.
      this.inputPending = false;
      this.sendBuffer[0] = 83;
      this.sendBuffer[1] = 0;
      this.sendPacket(this.sendBuffer, 2, (byte) 112);
   }

   public void resetPending() {
      // Clears moveQueued, which sendMouse sets.
      this.moveQueued = false;
   }

   public boolean isSupportedFormat(int width, int height, int rate) {
      // Only the rate is checked; width and height do not affect the result.
      return rate == 60 || rate == 70 || rate == 75 || rate == 56 || rate == 58 || rate == 72 || rate == 85
              || rate == 90 || rate == 66 || rate == 76;
   }

   /**
    * Packs a 12-bit pair into three bytes: the first value in the low 12 bits,
    * the second value in the high 12 bits.
    */
   public static int packCoords(byte[] buf, int offset, int first, int second) {
      // Both values must fit in 12 bits. For 1920 and 1080 the bytes are 0x80, 0x87 and 0x43.
      buf[offset + 0] = (byte) (first & 255);
      buf[offset + 1] = (byte) (first >> 8 & 255);
      buf[offset + 1] = (byte) (buf[offset + 1] | (byte) ((second & 15) << 4));
      buf[offset + 2] = (byte) (second >> 4 & 255);
      return 3;
   }

   public void sendResolution(boolean force) {
      // Bytes 0-1 hold a length and a type byte. Marker byte 80 is followed by the 3-byte window
      // size, and marker byte 81 by the 3-byte screen size, 10 bytes in all.
      byte[] packet = new byte[10];
      int pos = 2;
      packet[pos] = 80;
      ++pos;
      Dimension size = this.productImp.frame.getSize();
      Dimension contentSize = this.productImp.frame.getContentPane().getSize();
      // The content pane size is preferred; the frame size is used only while either content
      // dimension is 0.
      if (contentSize.width != 0 && contentSize.height != 0) {
         size = contentSize;
      }

      int width = size.width;
      int height = size.height;
      // When the screen size is known, the window size is clipped to it.
      if (this.screenSize.width > 0) {
         width = Math.min(this.screenSize.width, width);
      }

      if (this.screenSize.height > 0) {
         height = Math.min(height, this.screenSize.height);
      }

      // Sends when the width changed, when the height changed by something other than exactly 2,
      // or when forced. A change from 1280x720 to 1280x722 sends nothing.
      if (this.lastWidth != width
              || this.lastHeight != height && Math.abs(this.lastHeight - height) != 2
              || force) {
         this.lastWidth = width;
         this.lastHeight = height;
         pos += packCoords(packet, pos, width, height);
         packet[pos] = 81;
         ++pos;
         pos += packCoords(packet, pos, this.screenSize.width, this.screenSize.height);
         // pos ends at 10, so the length byte is 8, and the call passes offset 2 with length 8.
         packet[0] = (byte) (pos - 2 & 255);
         packet[1] = 80;
         this.productImp.videoSender.send(packet, 2, pos - 2);
      }
   }

   /**
    * Forwards decoder update callbacks directly to the renderer,
    * tracking whether meaningful updates have been received.
    */
   @Override
   public void onUpdateRect(int cellId, int x, int y, int width, int height) {
      this.renderer.updateRegion(this.productImp.screenIndex, x, y, width, height, false);
      // From now on a frame end in processMessage flushes an empty region instead of redrawing the
      // whole screen.
      this.updateReceived = true;
   }

   String getText() {
      return this.text;
   }

   /**
    * processMessage sets title to null on a code 6 entry whose id is -1.
    */
   String getTitle() {
      return this.title;
   }
}
