/*
 * Requests frames from up to four slots in turn, reassembles each reply from chunks, decodes it
 * tile by tile into a fixed source image, and scales the active slot's area onto a display image.
 * init must run first to create the images and decoder; setSlotIds chooses which slots are polled.
 * tick drives polling: status 100 marks a request in flight, 1 means ready and 0 means no polling.
 * decodeFrame or an error reply moves status 100 back to 1. handleClick maps a display point back
 * to slot ids and acknowledges them.
 */
package com.jalvoro.javaclient.product.kvm;

import com.jalvoro.javaclient.ClientUtils;
import com.jalvoro.javaclient.ClickMessage;
import com.jalvoro.javaclient.Event;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class FrameDecoder2 {

    /**
     * Sent big-endian in each frame request.
     */
    int quality = 75;
    KNProductImp product;
    /**
     * Reassembly buffer for one frame. It grows at the start of a frame when too small and is
     * never shrunk.
     */
    byte[] frameBuffer = new byte[1];
    /**
     * Frame ids from the reply header, stored in reverse byte order: frameIds[3] gets the first
     * byte.
     */
    public byte[] frameIds = new byte[4];
    /**
     * Per-slot area in frame coordinates; empty for slots whose id is 0.
     */
    public Rectangle[] sourceRects = new Rectangle[4];
    /**
     * sourceRects scaled to display coordinates; handleClick hit-tests against these.
     */
    public Rectangle[] targetRects = new Rectangle[4];
    BufferedImage sourceImage;
    public BufferedImage displayImage;
    /**
     * Raster of sourceImage; the block decoder writes tiles into it.
     */
    WritableRaster raster;
    public int displayWidth = 1024;
    public int displayHeight = 768;
    /**
     * Round-robin index into slotIds, kept in 0..3.
     */
    int cursor;
    byte[] slotIds = new byte[4];
    /**
     * Sum of the slot ids; requestNext does nothing while it is 0.
     */
    int slotCount;
    FrameDecoder decoder;
    /**
     * Frame height as a percentage of frame width, taken from the last decoded frame.
     */
    public int scale = 0;
    int status;
    long lastTime = 0L;

    /**
     * Creates the rectangles, the 1920 by 1210 RGB source image whose raster receives tiles, the
     * 1024 by 768 display image, and the block decoder using the controller's quality.
     */
    void init(KNProductImp product) {
        this.product = product;
        this.status = 0;

        for(int i = 0; i < this.sourceRects.length; ++i) {
            this.sourceRects[i] = new Rectangle();
            this.targetRects[i] = new Rectangle();
        }

        this.sourceImage = new BufferedImage(1920, 1210, 1);
        this.displayImage = new BufferedImage(this.displayWidth, this.displayHeight, 1);
        this.raster = this.sourceImage.getRaster();
        this.decoder = new FrameDecoder();
        this.decoder.init(true, null);
        this.decoder.quality = this.product.controller.quality;
    }

    /**
     * Copies exactly four ids, so the array must have at least four. A zero id marks an empty
     * slot: requestNext skips it and decodeFrame gives it an empty rectangle.
     */
    public void setSlotIds(byte[] ids) {
        this.slotCount = 0;
        System.arraycopy(ids, 0, this.slotIds, 0, 4);

        for(int i = 0; i < 4; ++i) {
            this.slotCount += ids[i];
        }

    }

    /**
     * Bytes 0-1 hold channelBytes + 2, little-endian; byte 2 is 0 and byte 3 is 19. Returns the
     * full packet length, channelBytes + 4. Example: requestNext passes 12, so the length field is
     * 14 and 16 bytes are sent.
     */
    int writeHeader(byte[] packet, int channelBytes) {
        packet[0] = (byte)(channelBytes + 2);
        packet[1] = (byte)(channelBytes + 2 >> 8);
        packet[2] = 0;
        packet[3] = 19;
        return channelBytes + 4;
    }

    /**
     * At most once a second, and only while status is neither 0 nor 100 and the frame is visible,
     * marks a request as outstanding and sends it. decodeFrame also resets lastTime, so each
     * request comes at least a second after the last frame.
     */
    public void tick() {
        if (this.lastTime == 0L) {
            this.lastTime = System.currentTimeMillis();
        }

        if (System.currentTimeMillis() - this.lastTime >= 1000L) {
            this.lastTime = System.currentTimeMillis();
            if (this.status != 0 && this.status != 100) {
                if (this.product.frame.isVisible()) {
                    this.status = 100;
                    this.requestNext();
                }

            }
        }
    }

    /**
     * Takes the next nonzero slot id in round-robin order and sends a 16-byte request. After the
     * header, the id value is written little-endian at 4, then -1 big-endian at 8 and quality
     * big-endian at 12.
     */
    void requestNext() {
        if (this.slotCount != 0) {
            for(; this.slotIds[this.cursor] == 0; this.cursor %= 4) {
                ++this.cursor;
            }

            byte id = this.slotIds[this.cursor];
            ++this.cursor;
            this.cursor %= 4;
            // The low byte is id - 1 and every higher bit is set: id 3 gives 0xFFFFFF02.
            int value = -256 | id - 1;
            byte[] packet = new byte[256];
            int channelBytes = 4;
            ClientUtils.writeInt32LE(packet, channelBytes, value);
            channelBytes += 4;
            ClientUtils.writeInt32BE(packet, channelBytes, -1);
            channelBytes += 4;
            ClientUtils.writeInt32BE(packet, channelBytes, this.quality);
            channelBytes += 4;
            // channelBytes is 16 here; the header length counts the 12 payload bytes after it.
            channelBytes = this.writeHeader(packet, channelBytes - 4);

            this.product.writeBytes(packet, 0, channelBytes);
        }
    }

    /**
     * Only negative codes act. They clear the display, set status to 1 and restart polling at slot
     * 0; -2 instead leaves status 0, so tick stops requesting.
     */
    void handleStatus(int lastTime) {
        if (lastTime < 0) {
            ClientUtils.clearImage(this.displayImage);
            this.status = 1;
            this.cursor = 0;
            if (lastTime == -2) {
                this.status = 0;
            }
        }

    }

    /**
     * Each chunk holds a 16-bit length, the 32-bit total frame size and the 32-bit offset of the
     * chunk in the frame, followed by the data. Offset 0 starts a frame and grows frameBuffer to
     * total + 1024 if needed. Example: total 5000 sent as 2000-byte chunks at offsets 0, 2000 and
     * 4000; the third chunk triggers decodeFrame(5000).
     */
    void receive(byte[] dbuf, int currentblock, int readbytes) {
        int channelBytes = currentblock;
        int value;
        int cellWidth;
        int cellHeight;

        cellWidth = ClientUtils.readUint16LE(dbuf, channelBytes);
        channelBytes += 2;
        cellHeight = ClientUtils.readInt32LE(dbuf, channelBytes);
        channelBytes += 4;
        value = ClientUtils.readInt32LE(dbuf, channelBytes);
        channelBytes += 4;

        if (value == 0 && this.frameBuffer.length < cellHeight + 1024) {
            this.frameBuffer = new byte[cellHeight + 1024];
        }

        System.arraycopy(dbuf, channelBytes, this.frameBuffer, value, cellWidth);
        if (cellWidth + value >= cellHeight) {
            this.decodeFrame(cellHeight);
        }
    }

    /**
     * Parses the header, slot rectangles and tile stream from frameBuffer, up to readbytes. A
     * wrong leading value prints an error and changes nothing; a nonzero error code only returns a
     * pending request to ready. Below, the unqualified displayWidth and displayHeight are the
     * frame's header size, not the fields of the same name.
     */
    private void decodeFrame(int readbytes) {
        int currentblock = 0;
        int value = ClientUtils.readInt32LE(this.frameBuffer, currentblock);
        if (value != 1146312269) {
            System.out.println("Data format error.");
        } else {
            currentblock += 4;
            int displayWidth = ClientUtils.readUint16LE(this.frameBuffer, currentblock);
            currentblock += 2;
            int displayHeight = ClientUtils.readUint16LE(this.frameBuffer, currentblock);
            currentblock += 2;
            int slotIndex = ClientUtils.readUint16LE(this.frameBuffer, currentblock);
            currentblock += 2;
            int compressMode = ClientUtils.readUint16LE(this.frameBuffer, currentblock);
            currentblock += 2;
            int errCode = ClientUtils.readInt32LE(this.frameBuffer, currentblock);
            currentblock += 4;
            if (errCode != 0) {
                if (this.status == 100) {
                    this.status = 1;
                }

            } else {
                // Stored reversed so that frameIds[i] lines up with slot i in the loop below,
                // which also reads slot 3 first.
                this.frameIds[3] = this.frameBuffer[currentblock];
                this.frameIds[2] = this.frameBuffer[currentblock + 1];
                this.frameIds[1] = this.frameBuffer[currentblock + 2];
                this.frameIds[0] = this.frameBuffer[currentblock + 3];
                currentblock += 4;
                int activeSlotIndex = 0;
                int minX = 10000;
                int minY = 10000;
                int maxX = 0;
                int maxY = 0;
                Rectangle[] oldRects = new Rectangle[4];

                int x1;
                int y1;
                int x2;
                int y2;
                int swidth;
                int sheight;
                int sx;
                int sy;

                // Rectangles arrive as x1, y1, x2, y2, slot 3 first. Old bounds are copied so a
                // layout change can be detected later. The bounding box includes all four slots,
                // even those with id 0, whose rectangles are then stored empty. The active slot is
                // the one whose frame id equals slotIndex + 1, else slot 0.
                for (int i = 3; i >= 0; --i) {
                    oldRects[i] = new Rectangle(this.sourceRects[i]);
                    x1 = ClientUtils.readUint16LE(this.frameBuffer, currentblock);
                    currentblock += 2;
                    y1 = ClientUtils.readUint16LE(this.frameBuffer, currentblock);
                    currentblock += 2;
                    x2 = ClientUtils.readUint16LE(this.frameBuffer, currentblock);
                    currentblock += 2;
                    y2 = ClientUtils.readUint16LE(this.frameBuffer, currentblock);
                    currentblock += 2;
                    if (minX > x1) {
                        minX = x1;
                    }

                    if (minY > y1) {
                        minY = y1;
                    }

                    if (maxX < x2) {
                        maxX = x2;
                    }

                    if (maxY < y2) {
                        maxY = y2;
                    }

                    swidth = x2 - x1;
                    sheight = y2 - y1;
                    sx = x1;
                    sy = y1;
                    if (this.slotIds[i] == 0) {
                        sx = 0;
                        sy = 0;
                        swidth = 0;
                        sheight = 0;
                    }

                    this.sourceRects[i].setBounds(sx, sy, swidth, sheight);
                    if (this.frameIds[i] == slotIndex + 1) {
                        activeSlotIndex = i;
                    }
                }

                int frameWidth = maxX - minX;
                int frameHeight = maxY - minY;
                // Example: a 1920 by 1080 box gives scale 56, so the display stays 1024 wide and
                // becomes 573 high. A 1080 by 1920 box gives 177, so it stays 768 high and becomes
                // 433 wide. A zero-sized box skips decoding.
                if (frameWidth != 0 && frameHeight != 0) {
                    this.scale = frameHeight * 100 / frameWidth;
                    this.displayWidth = 1024;
                    this.displayHeight = 768;
                    if (this.scale > 100) {
                        this.displayWidth = this.displayHeight * 100 / this.scale;
                    } else {
                        this.displayHeight = this.displayWidth * this.scale / 100;
                    }

                    Graphics2D g2d = null;
                    // minX and y1 are reused as percent factors from frame to display; in the 1920
                    // by 1080 example both are 53.
                    minX = this.displayWidth * 100 / frameWidth;
                    y1 = this.displayHeight * 100 / frameHeight;
                    // Skips 12 bytes and then a 64-byte text field.
                    currentblock += 12;
                    ClientUtils.decodeMixedString(this.frameBuffer, currentblock, 64);
                    currentblock += 64;
                    this.decoder.quality = this.product.controller.quality;
                    // The renderer state is read before decoding and restored afterwards; the
                    // decode mode comes from the header's compression value.
                    int state = this.product.controller.renderer.getState();
                    int ret = this.decoder.findMode(compressMode, false);
                    this.decoder.setMode(ret);
                    currentblock += 4;
                    int blockX = 0;
                    int blockY = 0;
                    // Tiles are 16 by 16 and are filled row by row from the left; 1920 by 1080
                    // gives 120 by 68 tiles.
                    int maxX1 = (displayWidth + 15) / 16;
                    int maxY1 = (displayHeight + 15) / 16;
                    byte[] byteBufferf = new byte[4096];

                    // each block: 16-bit header (high bit is a flag, low 15 bits the length) followed by the data
                    while(currentblock < readbytes) {
                        swidth = ClientUtils.readUint16LE(this.frameBuffer, currentblock);
                        this.decoder.blockFlag = false;
                        if ((swidth & 0x8000) != 0) {
                            this.decoder.blockFlag = true;
                        }

                        sheight = swidth & 0x7fff;
                        currentblock += 2;
                        // Each block's bytes are copied into a 4096-byte scratch array before
                        // decoding.
                        System.arraycopy(this.frameBuffer, currentblock, byteBufferf, 0, sheight);
                        currentblock += sheight;
                        this.decoder.setSize(displayWidth, displayHeight);
                        this.decoder.decodeBlock(32, blockX, blockY, byteBufferf, sheight, this.raster);
                        ++blockX;
                        if (blockX == maxX1) {
                            ++blockY;
                            blockX = 0;
                        }

                        // The loop ends when the data runs out or the last tile row is done.
                        if (blockY == maxY1) {
                            break;
                        }
                    }

                    this.product.controller.renderer.setState(state);
                    boolean flag = false;

                    // Any changed source rectangle sets flag, which clears the whole display image
                    // before drawing so areas from the old layout do not remain.
                    for(int i = 3; i >= 0; --i) {
                        if (oldRects[i].x != this.sourceRects[i].x || oldRects[i].y != this.sourceRects[i].y || oldRects[i].width != this.sourceRects[i].width || oldRects[i].height != this.sourceRects[i].height) {
                            flag = true;
                        }

                        // Example with factor 53: a rectangle at x 960 of width 960 maps to x 508
                        // and right edge 1017 (1920*53/100), so width 509.
                        int sx1 = this.sourceRects[i].x * minX / 100;
                        int sy1 = this.sourceRects[i].y * y1 / 100;
                        int sx2 = (this.sourceRects[i].x + this.sourceRects[i].width) * minX / 100;
                        int sy2 = (this.sourceRects[i].y + this.sourceRects[i].height) * y1 / 100;
                        swidth = sx2 - sx1;
                        sheight = sy2 - sy1;
                        this.targetRects[i].x = sx1;
                        this.targetRects[i].y = sy1;
                        this.targetRects[i].width = swidth;
                        this.targetRects[i].height = sheight;
                    }

                    g2d = this.displayImage.createGraphics();
                    if (flag) {
                        ClientUtils.clearImage(this.displayImage);
                    }

                    // Only the active slot is drawn: the decoded area of header size is scaled
                    // into that slot's target rectangle and clipped to it.
                    sx = this.targetRects[activeSlotIndex].x;
                    sy = this.targetRects[activeSlotIndex].y;
                    int ex = this.targetRects[activeSlotIndex].x + this.targetRects[activeSlotIndex].width;
                    int ey = this.targetRects[activeSlotIndex].y + this.targetRects[activeSlotIndex].height;
                    g2d.setClip(sx, sy, ex - sx, ey - sy);
                    g2d.drawImage(this.sourceImage, sx, sy, ex, ey, 0, 0, displayWidth, displayHeight, null);
                    g2d.dispose();
                    // Listeners get event 102 with this decoder as source, then sendCommand gets
                    // the end offset of the parsed data.
                    Event event = new Event();
                    event.source = this;
                    this.product.listener.onEvent(this.product.productId, 102, event);
                    this.product.sendCommand(currentblock, (ClickMessage)null);
                    // A pending request is marked done and the one-second timer restarts, so tick
                    // may ask for the next slot.
                    if (this.status == 100) {
                        this.status = 1;
                    }

                    this.lastTime = System.currentTimeMillis();
                } else {
                    System.out.println("data error");
                }
            }
        }
    }

    /**
     * Uses the same id encoding and -1 as requestNext but no quality. writeHeader(packet, 8) gives
     * length field 10 and 12 bytes in total, and byte 3 is then overwritten with 13 instead of 19.
     */
    void sendAck(int n) {
        int value = -256 | n - 1;
        byte[] packet = new byte[256];
        int channelBytes = 4;
        ClientUtils.writeInt32LE(packet, channelBytes, value);
        channelBytes += 4;
        ClientUtils.writeInt32BE(packet, channelBytes, -1);
        channelBytes += 4;
        channelBytes = this.writeHeader(packet, channelBytes - 4);
        packet[3] = 13;

        this.product.writeBytes(packet, 0, channelBytes);
    }

    /**
     * Acknowledges every slot whose display rectangle contains the point, so overlapping
     * rectangles send several acks. Empty rectangles of zero-id slots never match.
     */
    void handleClick(int mouseX, int mouseY) {
        for(int i = 0; i < this.sourceRects.length; ++i) {
            if (this.targetRects[i].contains(mouseX, mouseY)) {
                this.sendAck(this.slotIds[i]);
            }
        }

    }
}
