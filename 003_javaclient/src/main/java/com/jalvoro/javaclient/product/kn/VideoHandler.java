/*
 * Decodes the messages of one remote video channel and sends video control packets back to the
 * remote side. handleMessage reads a two-byte header (a 10-bit length, a 3-bit subtype and a
 * continuation bit) and dispatches on the subtype. Subtypes 1 and 3 carry single tiles for
 * BlockDecoder or StripDecoder, and subtype 4 carries streamed or per-block data for whichever of
 * DecoderA, DecoderB or DecoderC the mode field selects. Subtype 6 carries screen mode and a
 * type/value list, and subtype 7 carries status bits. Each method that reaches a decoder first
 * calls initDecoder when mode differs from appliedMode, so a mode change takes effect on the next
 * call. State such as the cell position, the stream buffer, raster and inFrame carries from one
 * message to the next, so messages must be handled in arrival order.
 */
package com.jalvoro.javaclient.product.kn;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.ByteUtil;
import com.jalvoro.javaclient.ClientWindow;
import com.jalvoro.javaclient.DeviceState;
import com.jalvoro.javaclient.Localizer;
import com.jalvoro.javaclient.ScreenMode;
import com.jalvoro.javaclient.VideoChannel;
import com.jalvoro.javaclient.VideoSettings;
import com.jalvoro.javaclient.ViewEvent;
import com.jalvoro.javaclient.ViewListener;
import com.jalvoro.javaclient.WindowManager;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class VideoHandler implements VideoChannel {
	/**
	 * Column and row of the current tile, counted in 16-pixel cells. Messages with the
	 * continuation bit advance them instead of carrying new ones.
	 */
	public int cellX;
	public int cellY;
	KNProductImp owner;
	ViewListener listener;
	ScreenMode counters;
	DeviceState deviceState;
	VideoSettings settings;
	private BlockDecoder blockDecoder;
	/**
	 * Scratch pixel buffer for a single tile, allocated on first use with 2048 entries.
	 */
	private int[] pixels = null;
	private int tileX;
	private int tileY;
	private int tileW;
	private int tileH;
	private String caption = "";
	StripDecoder stripDecoder;
	int offsetX = 0;
	int offsetY = 0;
	boolean feature2003;
	boolean dirty;
	/**
	 * Stream bytes gathered across subtype-4 messages; streamLen counts how many are filled.
	 */
	byte[] streamBuf = null;
	int streamLen = 0;
	DecoderA decoderA = null;
    DecoderB decoderB = null;
    DecoderC decoderC = null;
    int tileHint = -1;
	int tileSeq = 0;
	/**
	 * Origin of the last tile drawn. moved becomes true when a new tile lies left of or above it.
	 */
	int prevX = -1;
	int prevY = -1;
	boolean moved = false;
	Rectangle clipRect = null;
	/**
	 * Set from the screen size on each message: width*height/256 is the number of 16x16 cells, and
	 * two thirds of that is kept, e.g. 1024x768 gives 3072 cells and a budget of 2048.
	 */
	int budget;
	boolean sending = false;
	boolean lastFullscreen = false;
	boolean suppressUpdates = false;
	/**
	 * Decoder selector (96, 97 or 98). appliedMode records what initDecoder last built; its
	 * starting value of 0 forces a build on the first decoder call.
	 */
	int mode = 98;
    int appliedMode = 0;
	int bufferSize = 6000000;
	private String title = null;
	int pendingUpdates = 0;
	boolean readySent = false;
	/**
	 * Shared 4096-byte scratch buffer. Every subtype reuses it, so its contents only last for one
	 * message.
	 */
	byte[] buf = new byte[4096];
	/**
	 * Holds the decoder's last return value between stream chunks, plus the bytes added since.
	 */
	int decodeResult = 0;
	boolean inFrame = false;
	WritableRaster raster;
	/**
	 * Capacity of outBuf; sendPacket replaces outBuf with a larger array when a message needs more
	 * room.
	 */
	int outCapacity = 300;
	byte[] outBuf = new byte[outCapacity];
	byte[] msgBuf = new byte[64];
	/**
	 * True until the first startVideo call, which marks its settings byte with 0x80.
	 */
	boolean firstSettings = true;
	int lastQ = 0;
	int lastValue = 0;
	int lastFlags = -1;
	/**
	 * startVideo sets pendingRestart and zeroes restartCount; subtype 6 then skips up to three
	 * restart requests before restarting again.
	 */
	boolean pendingRestart = false;
	int restartCount = 0;
	boolean spareFlag = false;
	/**
	 * Viewport size last sent by sendGeometry; -1 ensures the first call always sends.
	 */
	int sentWidth = -1;
	int sentHeight = -1;

	/**
	 * Captures the owner's listener, screen mode counters and device state, and creates both tile
	 * decoders and the stream buffer. appliedMode stays 0, so the first decoder call goes through
	 * initDecoder.
	 */
	public VideoHandler(KNProductImp owner) {
		if (AppContext.getInstance().getFeatures().isEnabled(2019)) {
			this.mode = 98;
		}
		this.appliedMode = 0;
		this.owner = owner;
		this.listener = this.owner.viewListener;
		this.counters = this.owner.getScreenMode();
		this.deviceState = this.owner.deviceState;
		this.settings = AppContext.getInstance().getSettings();
		this.blockDecoder = new BlockDecoder();
		this.stripDecoder = new StripDecoder();
		this.cellX = 0;
		this.cellY = 0;
		this.streamBuf = new byte[this.bufferSize];
		this.caption = "";
	}

	/**
	 * Builds a fresh decoder for the current mode only; decoders built for other modes are left as
	 * they were. The init cost is 3 when the session enables feature 2003, else 1. appliedMode is
	 * updated last, which marks the decoder as current.
	 */
	synchronized void initDecoder() {
		this.feature2003 = this.owner.session.getFeatures().isEnabled(2003);
		int cost;
		if (!this.feature2003) {
			cost = 1;
		} else {
			cost = 3;
		}
		if (this.mode == 96) {
			this.decoderA = new DecoderA(this);
			this.decoderA.init(cost);
		} else {
			if (this.mode == 97) {
				this.decoderB = new DecoderB(this);
				this.decoderB.init(cost);
			} else {
				if (this.mode == 98) {
					this.decoderC = new DecoderC(this);
					this.decoderC.init(cost);
				}
			}
		}
		this.appliedMode = this.mode;
	}

	/**
	 * Quality goes to the active decoder. DecoderB and DecoderC take an extra argument, passed as
	 * 0.
	 */
	synchronized void setQuality(int quality) {
		if (this.mode != this.appliedMode) {
			initDecoder();
		}
		if (this.mode == 96) {
			this.decoderA.setQuality(quality);
		} else {
			if (this.mode == 97) {
				this.decoderB.setQuality(quality, 0);
			} else {
				if (this.mode == 98) {
					this.decoderC.setQuality(quality, 0);
				}
			}
		}
	}

	/**
	 * Re-initialises the active decoder with the given level. handleMessage uses 1 at frame start
	 * and 2 or 3 before single blocks.
	 */
	void configure(int level) {
		if (this.mode != this.appliedMode) {
			initDecoder();
		}
		if (this.mode == 96) {
			this.decoderA.init(level);
		} else {
			if (this.mode == 97) {
				this.decoderB.init(level);
			} else {
				if (this.mode == 98) {
					this.decoderC.init(level);
				}
			}
		}
	}

	/**
	 * The decoder always receives start offset 4, which lies past the four-byte stream signature
	 * that handleMessage checks, and last=false. Its return value is also stored in decodeResult.
	 */
	int decode(byte[] data, int off, int len, boolean last, int w, int h,
			WritableRaster raster) {
		if (this.appliedMode != this.mode) {
			initDecoder();
		}
		if (this.mode == 96) {
			this.decodeResult = this.decoderA.decode(data, 4, len, false, w, h,
					raster);
		} else {
			if (this.mode == 97) {
				this.decodeResult = this.decoderB.decode(data, 4, len, false, w, h,
						raster);
			} else {
				if (this.mode == 98) {
					this.decodeResult = this.decoderC.decode(data, 4, len, false, w,
							h, raster);
				}
			}
		}
		return this.decodeResult;
	}

	/**
	 * Passes on stream bytes that arrived after the frame began. last is true only for the chunk
	 * that ends the stream.
	 */
	int decodeTail(int len, boolean last, WritableRaster raster) {
		if (this.mode != this.appliedMode) {
			initDecoder();
		}
		if (this.mode == 96) {
			this.decodeResult = this.decoderA.decodeMore(len, last, raster);
		} else {
			if (this.mode == 97) {
				this.decodeResult = this.decoderB.decodeMore(len, last, raster);
			} else {
				if (this.mode == 98) {
					this.decodeResult = this.decoderC.decodeMore(len, last, raster);
				}
			}
		}
		return this.decodeResult;
	}

	/**
	 * Writes the screen size straight into the active decoder's fields.
	 */
	void setDims(int w, int h) {
		if (this.mode != this.appliedMode) {
			initDecoder();
		}
		if (this.mode == 96) {
			this.decoderA.width = w;
			this.decoderA.height = h;
		} else {
			if (this.mode == 97) {
				this.decoderB.width = w;
				this.decoderB.height = h;
			} else {
				if (this.mode == 98) {
					this.decoderC.width = w;
					this.decoderC.height = h;
				}
			}
		}
	}

	/**
	 * Returns the block edge in pixels: 16, or 8 when mode 98 is active and DecoderC leaves
	 * blockFlag at 0. handleMessage scales cell coordinates by it, so cell (3,2) at 8 pixels
	 * repaints an 8x8 area at (24,16).
	 */
	int decodeBlock(int mode, int cx, int cy, byte[] data, int len,
			WritableRaster raster) {
		int code = 16;
		if (this.mode != this.appliedMode) {
			initDecoder();
		}
		if (this.mode == 96) {
			this.decoderA.decodeBlock(cx, cy, data, len, raster);
		} else {
			if (this.mode == 97) {
				this.decoderB.decodeBlock(mode, cx, cy, data, len, raster);
			} else {
				if (this.mode == 98) {
					this.decoderC.decodeBlock(mode, cx, cy, data, len, raster);
					if (this.decoderC.blockFlag == 0) {
						code = 8;
					}
				}
			}
		}
		return code;
	}

	/**
	 * Returns 0 when mode matches none of the three decoders. Otherwise it returns the active
	 * decoder's backlog, which handleMessage compares with 1000.
	 */
	int getBacklog() {
		int backlog = 0;
		if (this.mode != this.appliedMode) {
			initDecoder();
		}
		if (this.mode == 96) {
			backlog = this.decoderA.getBacklog();
		} else {
			if (this.mode == 97) {
				backlog = this.decoderB.getBacklog();
			} else {
				if (this.mode == 98) {
					backlog = this.decoderC.getBacklog();
				}
			}
		}
		return backlog;
	}

	/**
	 * Header example: decodeBuffer = {0x20, 0x91}. Bit 7 of 0x91 sets keepPreceding, bits 4-6 give
	 * subtype 1, and len = (0x91 & 3) << 8 | 0x20 = 288. Returns 1 only when a stream ends with a
	 * decoder backlog over 1000; otherwise it returns 0.
	 */
	public int handleMessage(byte[] decodeBuffer, byte[] payload) {
		boolean keepPreceding = false;
		if ((byte) ((decodeBuffer[1] >>> 7) & 1) > 0) {
			keepPreceding = true;
		}
		byte subtype = (byte) ((decodeBuffer[1] & 0x70) >>> 4);
		int len = ((int) decodeBuffer[1] & 0x03) << 8 | (decodeBuffer[0] & 0xff);
		int offset = 0;
		int width = this.owner.getScreenMode().width;
		int height = this.owner.getScreenMode().height;
		this.budget = width * height / 256 * 2 / 3;
		int feedback = 0;
		switch (subtype) {
		// The continuation bit means this tile follows the previous one: the column advances and
		// wraps to the next row at width/16 columns. For example, with width 1024, column 63
		// becomes column 0 of the next row. Without the bit, the first two payload bytes give the
		// column and row.
		case 1:
			// 16x16 tile handled by the block decoder
			if (keepPreceding) {
				this.cellX += 1;
				if (this.cellX >= width >>> 4) {
					this.cellY += 1;
					this.cellX = 0;
				}
			} else {
				this.owner.readMore(payload, len, 2);
				this.cellX = payload[offset] & 0xff;
				offset += 1;
				this.cellY = payload[offset] & 0xff;
				offset += 1;
			}
			// Copies len tile bytes, starting after any coordinates, into buf.
			System.arraycopy(payload, offset, this.buf, 0, len);
			this.tileX = this.cellX << 4;
			this.tileY = this.cellY << 4;
			// Tiles whose origin lies off screen are not drawn, but the cell position still moves
			// on.
			if (!(this.tileX < 0 || this.tileX >= width || this.tileY < 0 || this.tileY >= height)) {
				if (this.tileX < this.prevX || this.tileY < this.prevY) {
					this.moved = true;
				} else {
					this.moved = false;
				}
				this.prevX = this.tileX;
				this.prevY = this.tileY;
				// Tiles at the right or bottom edge are clipped, e.g. width 1000 and tileX 992
				// gives tileW 8.
				this.tileW = 16;
				if (this.tileW > width - this.tileX) {
					this.tileW = width - this.tileX;
				}
				this.tileH = 16;
				if (this.tileH > height - this.tileY) {
					this.tileH = height - this.tileY;
				}
				if (this.pixels == null) {
					this.pixels = new int[2048];
				}
				// readPixels fills pixels with the tile's current contents and the decoder writes
				// into them. commitRaster and writePixels store the result, and only then is the
				// listener asked to repaint the tile.
				this.raster = this.listener.getImage(this.owner.channel).getRaster();
				ByteUtil.readPixels((Raster) this.raster, this.tileX, this.tileY, this.tileW,
						this.tileH, this.pixels);
				this.blockDecoder.decode(this.pixels, subtype - 1, len,
						this.buf, this.tileX, this.tileY);
				this.blockDecoder.flush();
				ByteUtil.commitRaster(this.raster);
				ByteUtil.writePixels(this.tileX, this.tileY, this.tileW, this.tileH,
						this.pixels);
				this.listener.updateRegion(this.owner.channel, tileX, tileY,
						this.tileW, this.tileH, true);
			}
			break;
		// Sets the view offset back to zero, resets the view and restarts video with no extra
		// offset.
		case 2:
			
			if (len == 0) {
				this.owner.readFully(buf, 8);
			}
			int dstX = (this.buf[0] & 0xff) + ((this.buf[1] & 0xff) << 8);
			int dstY = (this.buf[2] & 0xff) + ((this.buf[3] & 0xff) << 8);
			int srcX = (this.buf[4] & 0xff) + ((this.buf[5] & 0xff) << 8);
			int srcY = (this.buf[6] & 0xff) + ((this.buf[7] & 0xff) << 8);
			this.offsetY = 0;
			this.offsetX = 0;
			this.listener.resetView(this.owner.channel);
			this.owner.startVideo((Point) null);
			break;
		// Uses the same cell addressing as subtype 1, but one mode byte follows the coordinates,
		// so len-1 data bytes are copied.
		case 3:
			// 16x16 tile handled by the strip decoder
			if (keepPreceding) {
				this.cellX += 1;
				if (this.cellX >= width >>> 4) {
					this.cellY += 1;
					this.cellX = 0;
				}
			} else {
				this.owner.readMore(payload, len, 2);
				this.cellX = payload[offset] & 0xff;
				offset += 1;
				this.cellY = payload[offset] & 0xff;
				offset += 1;
			}
			byte b = payload[offset];
			offset += 1;
			System.arraycopy(payload, offset, this.buf, 0, len - 1);
			this.tileX = this.cellX << 4;
			this.tileY = this.cellY << 4;
			if (!(tileX < 0 || this.tileX >= width || this.tileY < 0 || this.tileY >= height)) {
				if (tileX < this.prevX || this.tileY < this.prevY) {
					this.moved = true;
				} else {
					this.moved = false;
				}
				this.prevX = this.tileX;
				this.prevY = this.tileY;
				// Unlike subtype 1, the tile is never clipped at the screen edge.
				this.tileH = this.tileW = 16;
				this.stripDecoder.reset();
				if (this.pixels == null) {
					this.pixels = new int[2048];
				}
				this.raster = this.listener.getImage(this.owner.channel).getRaster();
				ByteUtil.readPixels((Raster) this.raster, this.tileX, this.tileY, this.tileW,
						this.tileH, this.pixels);
				this.stripDecoder.setTarget(0, 0, this.tileW, this.pixels);
				// A mode byte of 254 selects masked decoding with mask 0x8000; any other value
				// selects plain decoding.
				if ((short) (b & 0xff) == 254) {
					this.stripDecoder.decodeMasked(this.buf, (short) (len - 1), (short) 256, true, (short) 0x8000);
				} else {
					this.stripDecoder.decodePlain(this.buf, (short) (len - 1), (short) 256, false, (short) 0);
				}
				ByteUtil.commitRaster(this.raster);
				ByteUtil.writePixels(this.tileX, this.tileY, this.tileW, this.tileH, this.pixels);
				this.listener.updateRegion(this.owner.channel, this.tileX, this.tileY, this.tileW, this.tileH, true);
			}
			break;
		case 4:
			// -1: single block, 0: stream begins, 1: stream data, 2: stream ends
			int videoFlags = -1;
			// Bit 2 of the second header byte, which lies outside the length bits, announces an op
			// byte. Its low nibble is the op and its high nibble the number of argument bytes. len
			// grows by each of these so that it keeps pointing at the end of the consumed payload.
			if ((decodeBuffer[1] & 0x04) != 0) {
				this.owner.readMore(payload, len, 1);
				len++;
				byte videoOp = (byte) (payload[offset] & 0x0f);
				int opLen = (payload[offset] & 0xf0) >>> 4;
				offset++;
				this.owner.readMore(payload, len, opLen);
				len += opLen;
				System.arraycopy(payload, offset, this.buf, 0, opLen);
				offset += opLen;
				switch (videoOp) {
				case 0:
				case 1: {
					// Quality values outside 20..100 are ignored.
					int quality = this.buf[0] & 0xff;
					if (quality >= 20 && quality <= 100) {
						setQuality(quality);
					}
					break;
				}
				// Starts a stream by discarding gathered bytes and clearing the frame state.
				case 2:
					if (this.streamBuf == null) {
						this.streamBuf = new byte[this.bufferSize];
					}
					this.streamLen = 0;
					videoFlags = 0;
					this.decodeResult = 0;
					this.inFrame = false;
					break;
				case 3:
					videoFlags = 1;
					break;
				// Ends the stream. The last four stream bytes are expected to be 0x87 0x65 0x43
				// 0x21; a mismatch only prints a message and processing goes on.
				case 4:
					videoFlags = 2;
					if (this.streamLen > 0) {
						int marker = this.streamBuf[this.streamLen - 1 - 3] & 0xff;
						if (!(this.streamBuf[this.streamLen - 1 - 0] == 0x21
								&& this.streamBuf[this.streamLen - 1 - 1] == 0x43
								&& this.streamBuf[this.streamLen - 1 - 2] == 0x65 && marker == 0x87)) {
							System.out.println("tail error");
						}
					}
					break;
				case 5:
				case 6:
					break;
				// An unknown op returns 0 at once and the message's data is not used.
				default:
					return 0;
				}
			}
			// Stream chunk: the bytes after the op header are appended to streamBuf at streamLen.
			if (videoFlags >= 0) {
				int endOfStream = len;
				int resetStartCX = len - offset;
				System.arraycopy(payload, offset, buf, 0, resetStartCX);
				System.arraycopy(buf, 0, streamBuf, streamLen
						, resetStartCX);
				// Bytes are kept only while streamBuf begins with the signature 0x12 0x34 0x56
				// 0x78, so the first chunk must bring it. Without it the gathered stream is
				// dropped.
				if (streamBuf[0] == 0x12 && streamBuf[1] == 0x34
						&& streamBuf[2] == 0x56 && streamBuf[3] == 0x78) {
					streamLen += resetStartCX;
					if (streamLen > 4) {
						if (this.raster == null) {
							this.raster = this.listener.getImage(this.owner.channel).getRaster();
						}
						// The first chunk of a frame reconfigures the decoder at level 1 and
						// decodes from the buffer start. Later chunks add their size to
						// decodeResult. decodeTail runs once that total reaches 8192 or the stream
						// ends, e.g. 7500 pending plus a 1000-byte chunk gives 8500 and triggers
						// it.
						if (!this.inFrame) {
							this.inFrame = true;
							int totalLen = decodeResult + resetStartCX;
							configure(1);
							// A height of 0 means no supported screen mode is active (see subtype
							// 6), so nothing is decoded.
							if (this.counters.height > 0) {
								decodeResult = decode(streamBuf, 4, totalLen,
										false, width, height, this.raster);
							}
						} else {
							int totalLen = decodeResult + resetStartCX;
							decodeResult = totalLen;
							boolean isLast = false;
							if (videoFlags == 2) {
								isLast = true;
							}
							if (isLast || totalLen >= 8192) {
								if (this.counters.height > 0) {
									decodeResult = decodeTail(totalLen,
											isLast, this.raster);
								}
							}
						}
					}
					// At stream end, the whole screen is repainted unless onRegionUpdated has set
					// dirty, in which case an empty region is sent. Then all stream state is
					// cleared for the next stream.
					if (videoFlags == 2) {
						if (this.dirty == false) {
							if (this.counters.height > 0) {
								this.listener.updateRegion(this.owner.channel, 0, 0, width, height, true);
							}
						} else if (this.counters.height > 0) {
							this.listener.updateRegion(this.owner.channel, 0, 0, 0, 0, true);
						}
						this.streamLen = 0;
						this.raster = null;
						if (getBacklog() > 1000) {
							feedback = 1;
						}
						decodeResult = 0;
						this.inFrame = false;
					}
				} else {
					streamLen = 0;
					inFrame = false;
				}
			} else {
				// Single block without a stream op. With the continuation bit, the cell position
				// advances as in subtype 1 and z stays 32.
				int z = 32;
				if (keepPreceding) {
					this.cellX += 1;
					if (this.cellX >= width >>> 4) {
						this.cellY += 1;
						this.cellX = 0;
					}
				} else {
					this.owner.readMore(payload, len, 2);
					len += 2;
					this.buf[0] = payload[offset];
					offset++;
					this.buf[1] = payload[offset];
					offset++;
					// Mode 98 sends column, row and block mode in three full bytes. Other modes
					// use 7-bit coordinates and build the mode from the top bits: {0x85, 0x03}
					// gives cell (5,3) and z = 2.
					if (this.mode == 98) {
						this.buf[2] = payload[offset];
						offset++;
						this.cellX = this.buf[0] & 0xff;
						this.cellY = this.buf[1] & 0xff;						
						z = this.buf[2] & 0xff;
					} else {
						this.cellX = this.buf[0] & 0x7f;
						this.cellY = this.buf[1] & 0x7f;						
						z = ((this.buf[0] & 0xff) >> 6) & 2 | ((this.buf[1] & 0xff) >> 7) & 1;
					}
				}
				
				// The data after the address bytes goes to the start of buf, and z2 is its length.
				// Eight bytes following it are zeroed.
				System.arraycopy(payload, offset, this.buf, 0, len - offset);
				this.buf[len - offset + 1] = 0; 
				this.buf[len - offset + 2] = 0; 
				this.buf[len - offset + 3] = 0; 
				this.buf[len - offset + 4] = 0; 
				this.buf[len - offset + 5] = 0; 
				this.buf[len - offset + 6] = 0; 
				this.buf[len - offset + 7] = 0; 
				this.buf[len - offset + 8] = 0; 
				int z2 = len - offset;
				setDims(width, height);
				// Without feature 2003 the decoder is set to level 2 before every block. With it,
				// level 3 is set only for blocks that carry data.
				if (!this.feature2003) {
					configure(2);
				} else {
					if (z2 > 0) {
						configure(3);
					}
				}
				this.raster = this.listener.getImage(this.owner.channel).getRaster();
				int bw = decodeBlock(z, this.cellX, this.cellY, this.buf, z2, this.raster);
				// pendingUpdates lets flushFrame do one full repaint. Once flushFrame has set
				// suppressUpdates, per-block repaints stop.
				this.pendingUpdates++;
				if (!this.suppressUpdates) {
					this.listener.updateRegion(this.owner.channel, this.cellX * bw, this.cellY * bw, bw, bw, true);
				}
				this.raster = null;
			}
			break;			
		// The 10-byte header holds width, height, offsetX (bytes 4-5), offsetY (bytes 6-7) and a
		// rate byte, all little-endian, followed by a flag in byte 9.
		case 6:
			this.owner.readMore(payload, len, 10);
			System.arraycopy(payload, offset, this.buf, 0, 10);
			offset += 10;
			int _width = (this.buf[0] & 0xff) | ((this.buf[1] & 0xff) << 8);
			int _height = (this.buf[2] & 0xff) | ((this.buf[3] & 0xff) << 8);
			int _pixelFormat = (this.buf[8] & 0xff);
			ClientWindow parentWindow = WindowManager.getActiveWindow();
			// Any change of size, rate or full-screen state resets the counters to 0 first, so an
			// unsupported rate leaves no active mode. Rate 0 reports the zeroed mode, while rate
			// 255 reports nothing.
			if ((parentWindow != null && parentWindow.isFullScreen() != this.lastFullscreen)
					|| this.counters.width != _width
					|| this.counters.height != _height
					|| this.counters.requestedRate != _pixelFormat) {
				if (parentWindow != null) {
					this.lastFullscreen = parentWindow.isFullScreen();
				}
				this.counters.requestedRate = _pixelFormat;
				this.pendingRestart = false;
				this.counters.refreshRate = this.counters.height = this.counters.width = 0;
				if (this.counters.requestedRate != 0 && this.counters.requestedRate != 255) {
					if (isSupported(_width, _height,
							this.counters.requestedRate) == true) {
						this.offsetY = (buf[6] & 0xff)
								| ((buf[7] & 0xff) << 8);
						this.offsetX = (buf[4] & 0xff)
								| ((buf[5] & 0xff) << 8);
						this.counters.width = _width;
						this.counters.height = _height;
						this.counters.refreshRate = _pixelFormat;
						if (this.owner.isVideoActive()) {
							startVideo(null);
							sendGeometry(false);
						}
						this.listener.modeChanged(this.owner.channel, this.counters);
					}
				} else if (this.counters.requestedRate == 0) {
					this.listener.modeChanged(this.owner.channel, this.counters);
				}
			}
			// When byte 9 is 0 and video is active, a restart is skipped while pendingRestart
			// holds and fewer than three have been skipped. After startVideo, the fourth such
			// message restarts video, which arms the count again.
			if (this.counters.width > 0 && this.counters.requestedRate > 0 && this.buf[9] == 0) {
				if (!this.owner.isVideoActive()) {
				} else {
					if (this.pendingRestart && this.restartCount < 3) {
						this.restartCount++;
					} else {
						this.offsetY = (buf[6] & 0xff)
								| ((buf[7] & 0xff) << 8);
						this.offsetX = (buf[4] & 0xff)
								| ((buf[5] & 0xff) << 8);
						startVideo(null);
						sendGeometry(false);
					}
				}
			}
			// Each list entry has a 2-byte type and a 2-byte value. Types 6, 7, 8 and 13 also
			// consume extra bytes, and any other type consumes only those four. The list is read
			// from buf, which holds the payload from byte 10 on.
			offset = 2;
			// Copy taken so that a status change made by type 1 can be reported once, after the
			// list ends.
			DeviceState prevState = new DeviceState(this.deviceState);
			int encodedDims = 0;
			while (offset < len) {
				// the type/value list starts after the 10 header bytes
				System.arraycopy(payload, 10, this.buf, 0, len);
				
				int typeX = (this.buf[offset] & 0xff) | ((this.buf[offset + 1] & 0xff) << 8);
				int val1 = (this.buf[offset + 2] & 0xff) | ((this.buf[offset + 3] & 0xff) << 8);
				offset += 4;
				int val2 = 0;
				// Type 0 switches the decoder right away, but only to 96, 97 or 98 and only when
				// the value differs from the current mode.
				if (typeX == 0) {
					if (val1 == 96 || val1 == 97 || val1 == 98) {
						if (this.mode != val1) {
							this.mode = val1;
							initDecoder();
						}
					}
				} else {
					// A nonzero value sets status 0 and a zero value sets status 1.
					if (typeX == 1) {
						if (val1 != 0) {
							deviceState.status = 0;
						} else {
							deviceState.status = 1;
						}
					} else {
						if (typeX == 3) {
							ViewEvent ke = new ViewEvent();
							ke.value = (val1 >> 8) & 0xff;
							ke.extra = val1 & 0xff;
							listener.notifyEvent(this.owner.channel, 6, ke);
						} else {
							if (typeX == 4) {
								val2 = normalize(val1 & 0xff);
								ViewEvent ks = new ViewEvent();
								ks.value = val2;
								listener.notifyEvent(this.owner.channel, 4, ks);
							} else {
								if (typeX == 5) {
									val1 &= 0xff;
									ViewEvent sr = new ViewEvent();
									sr.value = val1;
									listener.notifyEvent(this.owner.channel, 9, sr);
								} else {
									if (typeX == 6) {
										encodedDims = ByteUtil
												.readInt(this.buf, offset);
										offset += 4;
										// An encodedDims value of -1 resets the window title to
										// its bare prefix and clears title.
										if (encodedDims == -1) {
											String tmpTitle = "Remote View: ";
											this.owner.frame
													.setTitle(tmpTitle);
											title = null;
										}
									} else {

										// Unless bits 16-23 of encodedDims are 0xff, the text up
										// to the first "] " is cut and a tag built from the four
										// bytes of encodedDims, each plus one, is put in front.
										// For example, 0x01020304 gives "[02-03-04-05] " and
										// 0x0102FFFF gives "[02-03] ".
										if (typeX == 7) {
											String newTitle = ByteUtil
													.readString(this.buf, offset, val1);
											if (((encodedDims >> 16) & 0xff) != 0xff) {
												int i = newTitle.indexOf("] ");
												if (i >= 0) {
													newTitle = newTitle
															.substring(i + 2);
												} 
												int fwVer = -1;
												fwVer = (encodedDims >> 24) & 0xff;
												int fwPrj = -1;
												fwPrj = (encodedDims >> 16) & 0xff;
												int fwBld = -1;
												fwBld = (encodedDims >> 8) & 0xff;
												int fwMinor = -1;
												fwMinor = encodedDims & 0xff;
												String fwVersion = String
														.format("[%02d-%02d",
																fwVer + 1,
																fwPrj + 1);
												if (fwBld != 0xff) {
													fwVersion += String
															.format("-%02d",
																	fwBld + 1);
												}
												if (fwMinor != 0xff) {
													fwVersion += String
															.format("-%02d",
																	fwMinor + 1);
												}
												fwVersion += "] ";
												newTitle = fwVersion
														+ newTitle;
											}
											offset += val1;
											int index = this.owner.frame
													.getTitle().indexOf(
															"local cursor.");
											// The title is left alone while the window title
											// contains "local cursor.".
											if (index < 0) {
												this.owner.frame.setTitle("Remote View: "
														+ newTitle);
												this.title = newTitle;
											}
										} else {
											if (typeX == 8) {
												this.caption = ByteUtil.readString(
														this.buf, offset,
														val1);
												offset += val1;
												// The status bar caption is always updated; the
												// window title only when the owner shows captions.
												if (this.owner.showsCaption()) {
													this.owner.frame.setTitle(this.caption);
												}
												WindowManager.getActiveWindow().getStatusBar().setCaption(this.caption);
											} else {
												// A value of 3 selects language 4 and any other
												// value selects language 1. The interface and status
												// bar reload only when the language actually
												// changes.
												if (typeX == 10) {
													int prev = Localizer.getInstance().getLanguage();
													int next = -1;
													if (val1 == 3) {
														next = 4;
													} else {
														next = 1;
													}
													if (prev != next) {
														Localizer.getInstance().setLanguage(next);
														AppContext.getInstance().getInterface().reload();
														WindowManager.getActiveWindow().getStatusBar().refresh();
													}
												} else {
													// Types 11 and 12 are ignored. Type 13 skips a
													// string of val1 bytes.
													if (typeX == 11) {
													} else {
														if (typeX == 12) {
														} else {
															if (typeX != 13) {
																if (typeX == 14) {
																	val2 = normalize(val1 & 0xff);
																	ViewEvent ks = new ViewEvent();
																	ks.value = val2;
																	listener.notifyEvent(this.owner.channel, 11, ks);
																}
															} else {
																ByteUtil.readString(this.buf, offset, val1);
																offset += val1;
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			if (prevState.status != this.deviceState.status) {
				ViewEvent ke = new ViewEvent();
				ke.state = this.deviceState;
				listener.notifyEvent(this.owner.channel, 1, ke);
			}
			// The first subtype-6 message sends event 13 once for this handler, with the
			// configured start mode.
			if (!this.readySent) {
				int origin = 0;
				ViewEvent nr = new ViewEvent();
				origin = AppContext.getInstance().getSettings().getStartMode();				
				nr.value = origin;
				this.listener.notifyEvent(this.owner.channel, 13, nr);
				this.readySent = true;
			}
			break;
		case 7:
			// Only a first byte of 0xED (-19) counts. Five flag bits of the second byte are passed
			// in the order bit 1, bit 2, bit 0, bit 3, bit 4.
			if (payload[0] == -19) {
				owner.viewListener.updateStatus(owner.channel, (payload[1] & 0x02) != 0, (payload[1] & 0x04) != 0, (payload[1] & 0x01) != 0, (payload[1] & 0x08) != 0,  (payload[1] & 0x10) != 0);
			}		
			break;
		// Subtypes 0 and 5, and any other unhandled value, print a message and return 0.
		default:
			System.out.println("==========================Unknow message type"+ subtype);
			return 0;
		}
		
		return feedback;
	}

	/**
	 * Returns its argument unchanged for every input: cases 0-5 map to themselves and all others
	 * fall through.
	 */
	int normalize(int val) {
		switch (val) {
		case 0:
			val = 0;
			break;
		case 1:
			val = 1;
			break;
		case 2:
			val = 2;
			break;
		case 3:
			val = 3;
			break;
		case 4:
			val = 4;
			break;
		case 5:
			val = 5;
			break;
		}
		return val;
	}

	/**
	 * Like normalize, it returns its argument unchanged for every input.
	 */
	int normalizeNonZero(int val) {
		switch (val) {
		case 1:
			val = 1;
			break;
		case 2:
			val = 2;
			break;
		case 3:
			val = 3;
			break;
		case 4:
			val = 4;
			break;
		case 5:
			val = 5;
			break;
		}
		return val;
	}

	/**
	 * Frames msg as [len low byte, subtype, payload] and sends len+2 bytes; only the low eight
	 * bits of len go into the header. A len of 0 or less sends nothing. outBuf is reused between
	 * calls and grows when needed.
	 */
	public void sendPacket(byte[] msg, int len, byte subtype) {
		if (len > 0) {
			if (len + 2 > this.outCapacity) {
				this.outCapacity = len + 2;
				this.outBuf = new byte[this.outCapacity];
			}
			this.outBuf[0] = (byte) (len & 0xff);
			this.outBuf[1] = subtype;
			for (int i = 0; i < len; i++) {
				this.outBuf[i + 2] = msg[i];
			}
			this.owner.sendData(this.outBuf, 0, len + 2);
		}
	}

	/**
	 * Sends a single full-screen repaint if any blocks were counted, then turns off per-block
	 * repaints in handleMessage.
	 */
	void flushFrame() {
		int width = this.owner.getScreenMode().width;
		int height = this.owner.getScreenMode().height;
		if (this.listener != null & this.pendingUpdates > 0) {
			this.listener.updateRegion(this.owner.channel, 0, 0, width, height, true);
			this.pendingUpdates = 0;
		}
		this.suppressUpdates = true;
	}

	/**
	 * A Point whose x is -1000 carries a forced preset in y. The call returns early, with sending
	 * and pendingRestart already set, when y equals the last preset sent. Any other Point is added
	 * to the stored offset, and remap records whether the offset changed.
	 */
	public void startVideo(Point offset) {
		AppContext.getInstance().getLogger().info("In start video, send video on");
		int localX = this.offsetX;
		int localY = this.offsetY;
		int forcedQ = 0;
		this.sending = true;
		this.pendingRestart = true;
		this.restartCount = 0;
		if (offset != null && offset.x == -1000) {
			forcedQ = offset.y;
			if (forcedQ == lastValue) {
				return;
			}
		} else {
			if (offset != null) {
				localX += offset.x;
				localY += offset.y;
			}
		}
		boolean remap = false;
		if (this.offsetX != localX || this.offsetY != localY) {
			remap = true;
		}
		this.offsetX = localX;
		this.offsetY = localY;
		// The user quality is clamped to 25..95 (e.g. 10 becomes 25) and applied locally before it
		// is sent.
		int userQuality = this.settings.getQuality();
	      if (userQuality < 25) {
	         userQuality = 25;
	      }

	      if (userQuality > 95) {
	         userQuality = 95;
	      }
		 setQuality(userQuality);
		 
		// Bit 0 marks the filter setting. 0x80 marks the first call, and 0x40 marks a change of
		// frame skip or flags since the previous call.
		int setting = 0;
		if (this.settings.isFilterEnabled()) {
			setting |= 0x01;
		}
		if (this.firstSettings) {
			lastQ = this.settings.getFrameSkip();
			lastFlags = setting;
			setting |= 0x80;
		} else if (this.settings.getFrameSkip() != lastQ || lastFlags != setting) {
			lastQ = this.settings.getFrameSkip();
			lastFlags = setting;
			setting |= 0x40;
		}
		// Builds a 30-byte request with little-endian fields: height, offsetY, width, offsetX,
		// quality, refresh rate and the settings byte. Byte 18 carries 10 minus the frame skip,
		// byte 20 '[' for a forced preset or 'X' otherwise, and byte 23 the remap flag.
		this.msgBuf[0] = (byte) 0x56;
		this.msgBuf[1] = 0x0e;
		if (this.settings.isExclusiveMode()) {
			this.msgBuf[2] = 0x01;
		} else {
			this.msgBuf[2] = 0x00;
		}
		this.msgBuf[3] = 0x02;
		this.msgBuf[4] = (byte) (this.counters.height & 0xff);
		this.msgBuf[5] = (byte) ((this.counters.height & 0xff00) >>> 8);
		msgBuf[6] = (byte) (localY & 0xff);
		msgBuf[7] = (byte) ((localY & 0xff00) >>> 8);
		msgBuf[8] = (byte) (this.counters.width & 0xff);
		msgBuf[9] = (byte) ((this.counters.width & 0xff00) >>> 8);
		msgBuf[10] = (byte) (localX & 0xff);
		msgBuf[11] = (byte) ((localX & 0xff00) >>> 8);
		msgBuf[12] = (byte) (userQuality & 0xff);
		msgBuf[13] = (byte) ((userQuality & 0xff00) >>> 8);
		msgBuf[14] = (byte) (this.counters.refreshRate & 0xff);
		msgBuf[15] = (byte) ((this.counters.refreshRate & 0xff00) >>> 8);
		msgBuf[16] = (byte) (setting & 0xff);
		msgBuf[17] = (byte) ((setting & 0xff00) >>> 8);
		msgBuf[18] = (byte) ((int) (10 - this.settings.getFrameSkip()) & 0xff);
		msgBuf[19] = (byte) ((this.settings.getFrameSkip() & 0xff00) >>> 8);
		if (forcedQ > 0) {
			msgBuf[20] = '[';
		} else {
			msgBuf[20] = 'X';
		}
		msgBuf[21] = 'E';
		msgBuf[22] = 0;
		msgBuf[23] = (byte) (remap ? 1 : 0);
		if (this.settings.isLimitEnabled()) {
			msgBuf[24] = (byte) (this.settings.getLimit() & 0xff);
			msgBuf[25] = (byte) ((this.settings.getLimit() >> 8) & 0xff);
		} else {
			msgBuf[24] = 0;
			msgBuf[25] = 0;
		}
		if (this.settings.isLocalCursor() == false) {
			msgBuf[26] = 1;
			msgBuf[27] = 0;
		} else {
			msgBuf[26] = 0;
			msgBuf[27] = 0;
		}
		// Byte 28 holds the preset. Byte 29 becomes '@' when the preset changed since the previous
		// call or when a forced value replaces it.
		if (this.firstSettings == false && lastValue != this.settings.getPreset()) {
			msgBuf[29] = '@';
			lastValue = this.settings.getPreset();
		} else {
			msgBuf[29] = 0;
			lastValue = this.settings.getPreset();
		}
		msgBuf[28] = (byte) (this.settings.getPreset());
		if (forcedQ > 0) {
			lastValue = forcedQ;
			msgBuf[28] = (byte) (forcedQ);
			msgBuf[29] = '@';
		}
		
		// Sent as subtype 96; after this, later calls report setting changes with 0x40 instead of
		// 0x80.
		sendPacket(msgBuf, 30, (byte) 96);
		this.firstSettings = false;
	}

	/**
	 * Clears pendingRestart so that the next subtype-6 message does not skip its restart request,
	 * and sends 'S' under subtype 112.
	 */
	public void stopVideo() {
		this.pendingRestart = false;
		this.msgBuf[0] = 'S';
		this.msgBuf[1] = '\0';
		sendPacket(this.msgBuf, 0x02, (byte) 112);
	}

	public void clearSending() {
		this.sending = false;
	}

	/**
	 * Returns true only for the ten listed rate codes.
	 */
	public boolean isSupported(int width, int height, int rate) {
		if (rate != 0x3c && rate != 0x46 && rate != 0x4b && rate != 0x38 && rate != 0x3a
				&& rate != 0x48 && rate != 0x55 && rate != 0x5a && rate != 0x42
				&& rate != 0x4c) {
			return false;
		}
		return true;
	}

	/**
	 * Packs two 12-bit values into three bytes: width's low byte, then width bits 8-11 with height
	 * bits 0-3 in the high nibble, then height bits 4-11. For example, 1024x768 gives 0x00 0x04
	 * 0x30.
	 */
	public static int encodeSize(byte[] dst, int offset, int width, int height) {
		dst[offset + 0] = (byte) (width & 0xff);
		dst[offset + 1] = (byte) ((width >> 8) & 0xff);
		dst[offset + 1] |= (byte) ((height & 0xf) << 4);
		dst[offset + 2] = (byte) ((height >> 4) & 0xff);
		return 3;
	}

	/**
	 * The viewport is the content pane size, or the frame size when the pane reports a zero
	 * dimension, clamped to the active screen mode.
	 */
	public void sendGeometry(boolean force) {
		byte[] buffer = new byte[10];
		int offset = 2;
		buffer[offset] = 'P';
		offset++;
		Dimension frameSize = this.owner.frame.getSize();
		Dimension contentSize = this.owner.frame.getContentPane().getSize();
		if (contentSize.width != 0 && contentSize.height != 0) {
			frameSize = contentSize;
		}
		int viewportW = frameSize.width;
		int viewportH = frameSize.height;
		if (this.counters.width > 0) {
			viewportW = Math.min(this.counters.width, viewportW);
		}
		if (this.counters.height > 0) {
			viewportH = Math.min(viewportH, this.counters.height);
		}
		// Nothing is sent when the width matches the last sent width and the height matches or
		// differs by exactly 2, unless force is set.
		if (this.sentWidth == viewportW
				&& (this.sentHeight == viewportH || Math
						.abs(this.sentHeight - viewportH) == 2) && !force) {
			return;
		}
		this.sentWidth = viewportW;
		this.sentHeight = viewportH;
		// Layout: length and 'P' in bytes 0-1, then 'P', viewport size, 'Q' and screen size. The
		// eight bytes from index 2 on are sent.
		offset += encodeSize(buffer, offset, viewportW, viewportH);
		buffer[offset] = 'Q';
		offset++;
		offset += encodeSize(buffer, offset, this.counters.width,
				this.counters.height);
		buffer[0] = (byte) ((offset - 2) & 0xff);
		buffer[1] = 'P';
		this.owner.connection.send(buffer, 2, offset - 2);
	}

	/**
	 * Repaints the given region without a full refresh and sets dirty, so the end of a stream
	 * sends an empty region instead of a whole-screen repaint.
	 */
	public void onRegionUpdated(int addr, int x, int y, int w, int h) {
		this.listener.updateRegion(this.owner.channel, x, y, w, h, false);
		this.dirty = true;
	}

	String getCaption() {
		return this.caption;
	}

	/**
	 * Null until a type 7 entry sets a title; a type 6 value of -1 clears it again.
	 */
	String getTitle() {
		return this.title;
	}

}
