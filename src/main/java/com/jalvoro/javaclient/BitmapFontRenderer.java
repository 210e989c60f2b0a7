/*
 * Renders text pixel by pixel onto an AWT Graphics using 1-bit bitmap glyphs from the IsoTables
 * arrays, in four sizes chosen by a mode value (1 = 16 rows, 2 = 32 rows, 3 = 8 rows, 4 = fixed 8
 * columns by 16 rows). drawString decodes the string. For each character, a load method fills the
 * shared glyphBuffer and a draw method walks its bits from cursorX/cursorY, then advances cursorX.
 * Characters above page 0 are found by binary search in the headerA/headerB index tables. When a
 * character is absent there, renderGlyph rasterises it from an AWT monospaced font. setSize must
 * run first, since it sets the bounds drawString checks and creates the fallback font images.
 */
package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.util.LinkedHashSet;
import java.util.Set;

public class BitmapFontRenderer {
	/**
	 * Pen position in pixels, set by drawString and advanced by each draw*Char call, so one
	 * instance draws one string at a time.
	 */
	int cursorX, cursorY;
	int width, height;
	short mode;
	/**
	 * Scratch glyph bitmap overwritten by every load call; 128 entries fit the largest layout, 32
	 * rows of 4 bytes.
	 */
	char glyphBuffer[] = new char[128];
	int fontOffset = 0;
	/**
	 * Set by drawString when a paired string begins with 0x0002 '['; while set, loadGlyph skips
	 * the headerA lookup for fontNo 1.
	 */
	boolean headerFlag = false;

	Set usedChars = new LinkedHashSet();

	Font smallFont = null;
	Font largeFont;
	BufferedImage smallImage;
	BufferedImage largeImage;
	Graphics2D smallGraphics;
	Graphics2D largeGraphics;
	char charBuffer[];

	/**
	 * Non-positive sizes keep the previous bounds but initFonts still runs; until a positive size
	 * is set, width and height are 0 and drawString draws nothing.
	 */
	public void setSize(int width, int height) {
		if (0 < width && 0 < height) {
			this.width = width;
			this.height = height;
			mode = 0;
		}

		initFonts();

	}

	/**
	 * Line height in pixels per mode: 1 gives 16, 2 gives 32, 3 gives 8, and any other value, mode
	 * 4 included, gives 0.
	 */
	public int getFontSize(int index) {
		int lineSpace = 0;

		switch (index) {
		case 1:
			lineSpace = 16;
			break;
		case 2:
			lineSpace = 32;
			break;
		case 3:
			lineSpace = 8;
			break;
		}

		return lineSpace;
	}

	/**
	 * Only the high byte decides: pages 0 and 2 report true with no lookup, and any other page
	 * needs a headerB entry whose low byte is 1.
	 */
	public static boolean hasGlyph(char gLyph) {
		boolean found = true;
		int page = (gLyph >> (8)) & 0x00ff;
		int idx = 0;

		// find out if we have this character.
		if (page != 0 && page != 2)
			idx = findNarrowIndex(gLyph);

		if (idx == -1)
			found = false;

		return found;
	}

	/**
	 * Returns the summed advance widths from getCharWidth, or 0 when bufA is missing, the text is
	 * empty, or the start point lies outside 0..width-1 by 0..height-1; newlines add no width.
	 */
	public int drawString(Graphics gr, int flags, int offsetX, int offsetY, String text, boolean bold) {
		int totalWidth = 0;
		char chr;

		if (IsoTables.bufA == null)
			return 0;

		char input[] = text.toCharArray();

		if (null == input || 0 == input.length || 0 > offsetX || 0 > offsetY || offsetX >= width || offsetY >= height)
			return 0;

		cursorX = offsetX;
		cursorY = offsetY;

		int start = 0;
		int inputLength = input.length;
		int inc = 1;
		headerFlag = false;

		// A leading 0xFE 0xFF switches to paired decoding, where each following two chars form one
		// code as high << 8 | low, and an odd trailing char is dropped; e.g. chars FE FF 00 41
		// draw 'A'.
		if (input[0] == (char) 0x00fe && inputLength > 1 && input[1] == (char) 0x00ff) {
			start = 2;
			inc = 2;

			if (inputLength % 2 != 0)
				inputLength--;

			if (inputLength > 3 && input[2] == (char) 0x0002 && input[3] == '[')
				headerFlag = true;
		}

		for (int i = start; i < inputLength; i += inc) {
			int sgl_char = input[i];

			if (inc == 2) {
				// A high part of 2 is treated as 0, so the pair 0x02, 0x41 decodes to 0x0041.
				if (sgl_char == 2)
					sgl_char = 0;

				if (i + 1 != input.length)
					sgl_char = (sgl_char << 8) | input[i + 1];

				if (sgl_char == 0x5B89)
					sgl_char = 0x5B89;
			} else {
				// A 0xFE 0xFF pair later in the string also switches to paired mode; continue plus
				// the i += 2 step skips both marker chars.
				if (input[i] == (char) 0x00fe && i + 1 < inputLength && input[i + 1] == (char) 0x00ff) {
					inc = 2;
					continue;
				}
			}

			chr = (char) sgl_char;
			// A newline returns to the start column; only modes 2 and 1 move down (32 and 16
			// rows), so in modes 3 and 4 the next line draws over the current one.
			if (sgl_char == '\n') {
				cursorX = offsetX;

				if (flags == 2)
					cursorY += 32;
				else if (flags == 1)
					cursorY += 16;
			} else {
				switch (flags) {
				case 2:
					drawLargeChar(gr, chr, bold);
					totalWidth += getCharWidth(2, chr, bold);
					break;

				case 1:
					drawMediumChar(gr, chr, bold);
					totalWidth += getCharWidth(1, chr, bold);
					break;

				case 3:
					drawSmallChar(gr, chr, bold);
					totalWidth += getCharWidth(3, chr, bold);
					break;

				case 4:
					drawFixedChar(gr, chr, bold);
					totalWidth += getCharWidth(4, chr, bold);
					break;
				}
			}
		}

		return totalWidth;
	}

	/**
	 * Advance width in pixels. The IsoTables arrays hold width/bearing byte pairs, with widths at
	 * even offsets. A found mode 1 extended char takes the entry's second byte, e.g. entry
	 * 0x12340E00 gives 14. Bold adds one column for the smear, but zero widths stay zero.
	 */
	int getCharWidth(int mode, char index, boolean isBold) {
		int charWidth = 0;

		switch (mode) {
		case 1:
			int page = (index >> (8)) & 0x00ff;

			// if this is ASCII
			if (page == 0) {
				if (0x0001 <= index)
					charWidth = IsoTables.codeLengths[(index - 0x0001) * 2];
			}
			// otherwise, it is extended
			else {
				int idx2 = findWideIndex(index);

				// A missing extended char gets a fallback width: U+20AC gets 8, and any other char
				// gets 13.
				if (idx2 == -1) {
					// fall back to fixed width
					if (index == (char) 0x20AC)
						charWidth = 8;
					else
						charWidth = 13;
				} else
					charWidth = (idx2 >> 24) & 0xff;
			}
			break;

		case 2:
			if (((index >> (8)) & 0x00ff) != 0) {
				// fixed size for extended characters
				charWidth = 30;
			} else {
				if (0x001E <= index)
					charWidth = IsoTables.codeWidths[(index - 0x001E) * 2];
			}
			break;

		case 3:
			if ((' ') <= index)
				charWidth = IsoTables.glyphSpacing[(index - ' ') * 2];
			break;

		case 4:
			charWidth = 8;
			break;
		}

		// adjust if the glyphs are bold
		if (true == isBold && 0 != charWidth)
			charWidth++;

		return charWidth;
	}

	/**
	 * Left bearing from the odd byte of each pair; other modes, and chars below a table's first
	 * code, give 0.
	 */
	int getCharBearing(int mode, char index) {
		byte charBearing = 0;

		switch (mode) {
		case 1:
			if (0x0001 <= index)
				charBearing = IsoTables.codeLengths[(index - 0x0001) * 2 + 1];
			break;

		case 2:
			if (0x001E <= index)
				charBearing = IsoTables.codeWidths[(index - 0x001E) * 2 + 1];
			break;

		case 3:
			if ((' ') <= index)
				charBearing = IsoTables.glyphSpacing[(index - ' ') * 2 + 1];
			break;
		}

		return charBearing;
	}

	/**
	 * Loads a 32×32 glyph of 32 rows by 4 bytes, with the MSB leftmost. Page 0 chars outside
	 * 0x1E..0xFF become space; 'A' (0x41) reads bufA from (0x41-0x1E)*128 = 4480. Bold ORs each
	 * byte with itself shifted right one, so 0x18 becomes 0x1C, and the smear never crosses into
	 * the next byte.
	 */
	void loadLargeGlyph(char index, boolean isBold) {
		if (((index >> (8)) & 0x00ff) != 0) {
			loadGlyph(2, index, isBold, glyphBuffer);
		} else {
			if (0x001E > index || 0x00FF < index)
				index = (char) ' ';

			int offset = (index - 0x001E) * 4 * 32;

			for (int i = 0; i < 128; i++) {
				glyphBuffer[i] = (char) (IsoTables.bufA[offset + i] & 0xFF);
				if (true == isBold)
					glyphBuffer[i] |= glyphBuffer[i] >> 1;
			}
		}
	}

	static int findNarrowIndex(char index) {
		return searchIndex(index, IsoTables.headerB, IsoTables.volumeTypeB);
	}

	static int findWideIndex(char index) {
		return searchIndex(index, IsoTables.headerA, IsoTables.volumeTypeA);
	}

	/**
	 * Binary search of the sorted glyph index table. Returns the entry index in
	 * the low 16 bits combined with the entry data shifted up, or -1 if the
	 * character is not present.
	 */
	static int searchIndex(char index, byte table[], int count) {
		int result = -1;
		int low = 0;
		int high = count - 1;
		boolean narrowTable = false;

		if (table == IsoTables.headerB)
			narrowTable = true;

		while (low <= high) {
			int mid = (high + low) / 2;
			// Entries are 4-byte big-endian ints after a 16-byte header, sorted by the code in
			// their upper 16 bits; count is the number of entries.
			int entry = AppUtils.readIntBE(table, mid * 4 + 16);
			int code = (entry >> 16) & 0xffff;

			if (code != index) {
				if (code < index) {
					low = mid + 1;
					continue;
				}

				high = mid - 1;
				continue;
			}

			// The upper half receives the entry's low 16 bits, so bits 24..31 hold the entry's
			// second byte, which getCharWidth uses, and the low 16 bits hold the entry number.
			result = mid | (entry << 16);

			// A headerB match counts only when the entry's low byte is 1.
			if (narrowTable && (entry & 0xff) != 1)
				result = -1;

			break;
		}

		if (AppContext.isDebug() && result == -1)
			AppContext.getInstance().getLogger().debug("Can't find font for char:" + Integer.toHexString(index));

		return result;
	}

	/**
	 * Fills glyph for fontNo 1 (16×16, 32 bytes) or 2 (32×32, 128 bytes). Each headerB record is
	 * 160 bytes, a 16×16 glyph then a 32×32 glyph, which explains the *5 and the +32. Chars found
	 * in neither table are rasterised by renderGlyph.
	 */
	void loadGlyph(int fontNo, char index, boolean isBold, char glyph[]) {
		boolean didLoad = false;
		int idx = -1;

		if (fontNo == 1) {
			if (headerFlag == false)
				idx = findWideIndex(index);

			if (idx >= 0) {
				// copy the wide glyph data
				int dataIndex = (idx & 0xffff) * 32 + IsoTables.volumeSizeA;

				// headerA data is 32 bytes per entry from volumeSizeA, with the entry number taken
				// from the low 16 bits of idx.
				for (int i = 0; i < 32; i++) {
					glyph[i] = (char) (IsoTables.headerA[i + dataIndex] & 0xff);
					if (true == isBold)
						glyph[i] |= glyph[i] >> 1;
				}

				didLoad = true;
			} else {
				int idx2 = findNarrowIndex(index);

				if (idx2 >= 0) {
					int dataIndex = (idx2 & 0xffff) * 32 * 5 + IsoTables.volumeSizeB;

					for (int i = 0; i < 32; i++) {
						glyph[i] = (char) (IsoTables.headerB[i + dataIndex] & 0xff);
						if (true == isBold)
							glyph[i] |= glyph[i] >> 1;
					}

					didLoad = true;
				}
			}
		} else if (fontNo == 2) {
			int idx2 = findNarrowIndex(index);

			if (idx2 >= 0) {
				int dataIndex = (idx2 & 0xffff) * 32 * 5 + IsoTables.volumeSizeB + 32;

				for (int i = 0; i < 128; i++) {
					glyph[i] = (char) (IsoTables.headerB[i + dataIndex] & 0xff);

					if (true == isBold)
						glyph[i] |= glyph[i] >> 1;
				}

				didLoad = true;
			}
		}

		// Clearing all 128 entries first stops bytes of an earlier glyph from surviving past what
		// renderGlyph returns.
		if (didLoad == false) {
			// zero out the glyph first
			for (int i = 0; i < 128; i++)
				glyph[i] = 0;

			// 256 bytes cover both results: 32 for the 16×16 image and 128 for the 32×32 one.
			byte buffer[] = new byte[256];
			int rendered = renderGlyph(fontNo, buffer, 0, index);

			// copy the rendered glyph
			for (int i = 0; i < rendered; i++) {
				glyph[i] = (char) (buffer[i] & 0xff);

				if (true == isBold)
					glyph[i] |= glyph[i] >> 1;
			}
		}
	}

	/**
	 * Loads a 16×16 glyph, 2 bytes per row. Page 0 chars outside 0x01..0xFF become space. bufB
	 * starts at char 1, so 'A' is at (0x41-1)*32 = 2048.
	 */
	void loadMediumGlyph(char index, boolean isBold) {
		if (((index >> (8)) & 0x00ff) != 0) {
			loadGlyph(1, index, isBold, glyphBuffer);
		} else {
			if (0x0001 > index || 0x00FF < index)
				index = (char) ' ';

			int offset = (index - 0x0001) * 32;

			for (int i = 0; i < 32; i++) {
				glyphBuffer[i] = (char) (IsoTables.bufB[offset + i] & 0xFF);
				if (true == isBold)
					glyphBuffer[i] |= glyphBuffer[i] >> 1;
			}
		}
	}

	/**
	 * Loads 16 rows of 2 bytes from table, indexed from char 0, so 'A' is at 0x41*32 = 2080; chars
	 * above 0xFF become space.
	 */
	void loadSmallGlyph(char index, boolean isBold) {
		if (0x0001 > index || 0x00FF < index)
			index = (char) ' ';

		int offset = index * 32;

		for (int i = 0; i < 32; i++) {
			glyphBuffer[i] = (char) (IsoTables.table[offset + i] & 0xFF);

			if (true == isBold)
				glyphBuffer[i] |= glyphBuffer[i] >> 1;
		}
	}

	/**
	 * Each row's 4 bytes make one 32-bit int. Scanning starts at bit 31-bearing and tests
	 * charWidth columns moving right. Rows with no bits set are skipped.
	 */
	void drawLargeChar(Graphics gr, char index, boolean isBold) {
		loadLargeGlyph(index, isBold);

		int charWidth = getCharWidth(2, index, isBold);
		int charBearing = 0;
		int bitIdx = 0;

		if (((index >> (8)) & 0x00ff) == 0)
			charBearing = getCharBearing(2, index);

		for (int i = 0; i <= 31; i++) {
			int bit = 1 << (31 - charBearing);
			int pixels = (glyphBuffer[i * 4 + 0] << 24) + (glyphBuffer[i * 4 + 1] << 16) + (glyphBuffer[i * 4 + 2] << 8) + glyphBuffer[i * 4 + 3];

			if (pixels != 0) {
				for (int j = 0; j < charWidth; j++) {
					if ((pixels & bit) != 0)
						drawPixel(gr, cursorX + j - bitIdx, cursorY + i);

					// 1 << 31 is negative, so >> copies the sign bit: 0x80000000 >> 1 is
					// 0xC0000000, and the mask leaves 0x40000000.
					bit = (bit >> 1) & 0x7FFFFFFF; // logical shift right
				}
			}
		}

		cursorX += (charWidth - bitIdx) + /* fontAdvance */0;
	}

	/**
	 * Works like drawLargeChar with 16-bit rows, except that the scan covers width + bearing
	 * columns while the cursor advances by the width only.
	 */
	void drawMediumChar(Graphics gr, char index, boolean isBold) {
		int startX = cursorX, startY = cursorY;
		int charWidth = getCharWidth(1, index, isBold);
		int charBearing = 0;
		int bitIdx = 0;

		if (((index >> (8)) & 0x00ff) == 0)
			charBearing = getCharBearing(1, index);

		loadMediumGlyph(index, isBold);

		for (int i = 0; i <= 15; i++) {
			int bit = 1 << (15 - charBearing);
			int pixels = (glyphBuffer[i * 2 + 0] << 8) + glyphBuffer[i * 2 + 1];

			if (pixels != 0) {
				for (int j = 0; j < charWidth + charBearing; j++) {
					if ((pixels & bit) != 0)
						drawPixel(gr, cursorX + j - bitIdx, cursorY + i);

					bit = (bit >> 1) & 0x7FFFFFFF; // logical shift right
				}
			}
		}

		cursorX += (charWidth - bitIdx) + /* fontAdvance */0;
	}

	/**
	 * Only ' '..'~' is drawn, one fontGlyphs byte per row over 8 rows; other chars draw nothing
	 * and leave the cursor in place. The advance is the width plus one spacing column.
	 */
	void drawSmallChar(Graphics gr, char index, boolean isBold) {
		int startX = cursorX, startY = cursorY;

		if ((' ') <= index && ('~') >= index) {
			int charWidth = getCharWidth(3, index, isBold);
			int charBearing = 0;
			int bitIdx = 0;

			if (((index >> (8)) & 0x00ff) == 0)
				charBearing = getCharBearing(3, index);

			loadFixedGlyph(index, isBold);

			for (int i = 0; i <= 7; i++) {
				int bit = 1 << (7 - charBearing);
				char pixels = glyphBuffer[i];

				if (pixels != 0) {
					for (int j = 0; j < charWidth + charBearing; j++) {
						if ((pixels & bit) != 0)
							drawPixel(gr, cursorX + j - bitIdx, cursorY + i);

						bit = (bit >> 1) & 0x7FFF; // logical shift right
					}
				}
			}

			cursorX += (charWidth - bitIdx) + /* fontAdvance */1;
		}
	}

	/**
	 * Draws a fixed cell of 8 columns by 16 rows with no bearing and advances 8. If table is
	 * absent, it returns without moving the cursor.
	 */
	void drawFixedChar(Graphics gr, char index, boolean isBold) {
		int startX = cursorX, startY = cursorY;

		if (IsoTables.table == null)
			return;

		int charWidth = 8;
		int charBearing = 0;
		int bitIdx = 0;

		loadSmallGlyph(index, isBold);

		for (int i = 0; i <= 15; i++) {
			int bit = 1 << (15 - charBearing);
			int pixels = (glyphBuffer[i * 2 + 0] << 8) + glyphBuffer[i * 2 + 1];

			if (pixels != 0) {
				for (int j = 0; j < charWidth + charBearing; j++) {
					if ((pixels & bit) != 0)
						drawPixel(gr, cursorX + j - bitIdx, cursorY + i);

					bit = (bit >> 1) & 0x7FFFFFFF; // logical shift right
				}
			}
		}

		cursorX += (charWidth - bitIdx) + /* fontAdvance */0;
	}

	/**
	 * Reads 8 bytes per char from fontGlyphs, counted from space, so '!' is at offset 8.
	 */
	private void loadFixedGlyph(char index, boolean isBold) {
		if ((' ') > index || ('~') < index)
			index = (char) (' ');

		int offset = (index - ' ') * 8;
		int i;

		for (i = 0; i < 8; i++) {
			glyphBuffer[i] = (char) (IsoTables.fontGlyphs[offset + i] & 0xFF);

			if (true == isBold)
				glyphBuffer[i] |= glyphBuffer[i] >> 1;
		}
	}

	/**
	 * A zero-length line plots one pixel in the Graphics' current color.
	 */
	void drawPixel(Graphics gr, int x, int y) {
		gr.drawLine(x, y, x, y);
	}

	/**
	 * Measures in mode 2 pixels.
	 */
	public int measureString(String s, boolean isBold) {
		return measureString(s, 2, isBold);
	}

	/**
	 * Decodes pairs like drawString, but only after a leading 0xFE 0xFF, and a newline is measured
	 * with getCharWidth like any other char.
	 */
	public int measureString(String s, int flags, boolean isBold) {
		int charWidth = 0, strWidth = 0;

		char input[] = s.toCharArray();

		if (null == input || 0 == input.length)
			return 0;

		int start = 0;
		int inputLength = input.length;
		int inc = 1;

		if (input[0] == (char) 0x00fe && inputLength > 1 && input[1] == (char) 0x00ff) {
			start = 2;
			inc = 2;

			// Trimming to an even length guarantees that input[i + 1] exists in the loop.
			if (inputLength % 2 == 1)
				inputLength--;
		}

		for (int i = start; i < inputLength; i += inc) {
			int sgl_char = input[i];

			if (inc == 2) {
				if (sgl_char == 2)
					sgl_char = 0;

				sgl_char = (sgl_char << 8) | input[i + 1];
			}

			charWidth = getCharWidth(flags, (char) sgl_char, isBold);
			strWidth += charWidth + /* fontAdvance */0;
		}

		return strWidth;
	}

	/**
	 * Builds the fallback fonts and scratch images once; later calls stop at the null check. The
	 * 16×16 image backs the 13 pt font and the 32×32 image backs the 27 pt font.
	 */
	void initFonts() {
		if (smallFont != null)
			return;

		smallFont = new Font("MONOSPACED", Font.PLAIN, 13);
		largeFont = new Font("MONOSPACED", Font.PLAIN, 27);

		smallImage = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
		largeImage = new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_GRAY);

		smallGraphics = smallImage.createGraphics();
		largeGraphics = largeImage.createGraphics();

		largeGraphics.setFont(largeFont);
		smallGraphics.setFont(smallFont);

		charBuffer = new char[1];
	}

	/**
	 * Rasterises one char for fontNo 1 (16×16) or 2 (32×32) and packs it into dest at 1 bit per
	 * pixel, MSB first, row by row. It returns the bytes written, 32 or 128. initFonts must have
	 * run. For page 0xF1 chars, the low byte moves to the high byte, so 0xF141 draws 0x4100.
	 */
	int renderGlyph(int fontNo, byte dest[], int dstOffset, char index) {
		Graphics2D gr = null;
		Font font = null;
		BufferedImage image = null;

		if (((index >> (8)) & 0x00ff) == 0xF1)
			charBuffer[0] = (char) ((index & 0x00ff) << (8));
		else
			charBuffer[0] = index;

		if (fontNo == 1) {
			gr = smallGraphics;
			font = smallFont;
			image = smallImage;
		} else if (fontNo == 2) {
			gr = largeGraphics;
			font = largeFont;
			image = largeImage;
		}

		gr.setColor(Color.black);
		// A 32×32 fill covers either image and wipes the previous glyph, since the images are
		// reused.
		gr.fillRect(0, 0, 32, 32);
		gr.setColor(Color.white);

		FontRenderContext frc = gr.getFontRenderContext();
		Rectangle2D bounds = font.getStringBounds(charBuffer, 0, 1, frc);

		// Moves the string bounds' top-left to the image origin; getY is negative (above the
		// baseline), so y becomes the ascent.
		int x = (int) (0 - bounds.getX());
		int y = (int) (0 - bounds.getY());

		gr.drawChars(charBuffer, 0, 1, x, y);

		// pack the grayscale pixels into one bit per pixel
		WritableRaster ras = image.getRaster();
		DataBufferByte dbb = (DataBufferByte) ras.getDataBuffer();
		byte imageData[] = dbb.getData();
		int pos = 0;
		byte out = 0;

		for (int i = 0; i < imageData.length; i++) {
			// Any non-black gray pixel becomes a set bit, and every eighth pixel completes a byte.
			int r = i % 8;

			if (imageData[i] != 0)
				out |= (1 << (7 - r));

			if (r == 7) {
				dest[dstOffset + pos] = out;
				pos++;
				out = 0;
			}
		}

		return pos;
	}

	/**
	 * Writes the 16×16 result and then the 32×32 result, 160 bytes in the order of a headerB
	 * record, so dest needs 160 bytes from dstOffset.
	 */
	public int renderGlyphPair(byte dest[], int dstOffset, char index) {
		int written = 0;

		written = renderGlyph(1, dest, dstOffset, index);
		written += renderGlyph(2, dest, dstOffset + written, index);

		return written;
	}

	/**
	 * Returns true when any char exceeds 256; 256 itself does not count.
	 */
	public static boolean hasWideChar(String text) {
		char src[] = text.toCharArray();

		for (int i = 0; i < src.length; i++) {
			if (src[i] > 256)
				return true;
		}

		return false;
	}

}
