/*
 * Translates key codes into byte sequences for key presses and releases. The constructor fills two
 * lookup maps, deriving each entry's bytes from KeyMapTable through scanCode. keyDown and keyUp
 * then copy the matching sequence into a caller's buffer and return its length. Both calls share
 * modifier flags, so a key's bytes can depend on what was pressed before it, and the Pause remap
 * chosen at keyDown is replayed at keyUp. A third map turns a small set of ids into the fixed
 * multi-key sequences in placeholders, which getExtraCode serves.
 */
package com.jalvoro.javaclient;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

public class KeyCodeTable {

	/**
	 * Static, so each new KeyCodeTable replaces the maps seen by every instance; putCode also
	 * tells release entries apart by comparing a map's identity with this field.
	 */
	public static HashMap releaseCodes;
	/**
	 * Keyed by boxed Integer key code; keyDown copies the stored arrays into the caller's buffer,
	 * so callers never hold the table's own arrays.
	 */
	public static HashMap pressCodes;
	Vector pendingA = new Vector();
	Vector pendingB = new Vector();
	long lastTime = 0;

	// the combinations a typed key stands for, in scan codes (set 1): Ctrl+Alt+Del, Ctrl+Esc, Alt+Tab, and none
	static final byte[][] placeholders = {
		{ 0x1d, 0x38, (byte)0xe0, 0x53, (byte)0xe0, (byte)0xd3, (byte)0xb8, (byte)0x9d },
		{ 0x1d, 0x01, (byte)0x81, (byte)0x9d },
		{ 0x38, 0x0f, (byte)0x8f, (byte)0xb8 },
		{} };

	/**
	 * Modifier state kept across calls: keyDown sets these flags and keyUp clears them, so they
	 * reflect only the key events this instance has seen.
	 */
	boolean ctrlHeld = false;
	boolean extendedHeld = false;
	/**
	 * Recomputed on each Pause press and only read by keyUp, so the release is remapped exactly
	 * when the press was, even if the modifier went up first.
	 */
	boolean pauseAsCancel = false;
	/**
	 * Insertion-ordered map from id to one of the placeholders rows, filled once by
	 * initExtraCodes.
	 */
	HashMap extraCodes = new LinkedHashMap();

	public KeyCodeTable() {
		// Both maps must exist before either init runs, since putCode marks release entries by
		// comparing its map argument with the current releaseCodes object.
		releaseCodes = new LinkedHashMap();
		pressCodes = new LinkedHashMap();
		initPressCodes();
		initReleaseCodes();
		initExtraCodes();
	}

	/**
	 * Stores code under key, or, when code is empty, the bytes derived by scanCode; the parameter
	 * shadows the static field, so the identity test is what selects release bytes. A key with no
	 * KeyMapTable row is stored with an empty array, which later yields a zero length, and a
	 * repeated key overwrites the earlier entry.
	 */
	private void putCode(HashMap releaseCodes,int key,byte[] code) {
		if (code.length == 0)
			code = scanCode(key, releaseCodes == KeyCodeTable.releaseCodes);
		releaseCodes.put(new Integer(key),code);
	}

	// the key's scan code (set 1) from KeyMapTable: 0x100 there marks an E0 key; a release sets bit 7
	static byte[] scanCode(int javaKeyCode, boolean release) {
		// Linear scan where the first row whose column 4 equals the key wins and column 1 supplies
		// the code; duplicate rows after it are never reached.
		for (int i = 0; i < KeyMapTable.table.length; i++) {
			if (KeyMapTable.table[i][4] == javaKeyCode) {
				int code = KeyMapTable.table[i][1];
				// Example: a code of 0x153 keeps 0x53, or 0xD3 on release, and since bit 0x100 is
				// set the result is {0xE0, 0xD3}; a code of 0x1E gives just {0x1E}, or {0x9E} on
				// release.
				byte last = (byte)((code & 0x7f) | (release ? 0x80 : 0));
				return (code & 0x100) != 0 ? new byte[]{ (byte)0xe0, last } : new byte[]{ last };
			}
		}
		// No matching row: an empty array, which putCode stores as is.
		return new byte[0];
	}

	/**
	 *
	 * @param javaKeyCode
	 * @param rawModifiers
	 * @param buffer
	 * @return number of bytes copied into buffer; zero if none applicable
	 */
	public int keyDown(int javaKeyCode, int rawModifiers,byte[] buffer) {
		byte[] code = null;
		int len = 0;
		// Clears the top three bits, so 0x20000011 is looked up as 0x11 (17); keyUp masks the same
		// way, so press and release of one key resolve to the same entry.
		javaKeyCode = javaKeyCode &0x1FFFFFFF;
		// Flags are updated before the lookup, so the modifier key itself still gets its own press
		// bytes below.
		if(javaKeyCode==18188)
			extendedHeld = true;
		if(javaKeyCode==17)
			ctrlHeld = true;
		// Pause with Ctrl or the extended modifier held is sent as Cancel
		if(javaKeyCode==19) {
			pauseAsCancel = extendedHeld || ctrlHeld;
			if(pauseAsCancel) {
				// Code 3 has entries in both maps, so the remapped key still finds bytes on press
				// and on release.
				javaKeyCode = 3;
			}
		}
		// An unknown key gives null and a zero return; a key whose scanCode lookup found no row
		// holds an empty array and also returns zero.
		code = (byte[])pressCodes.get(new Integer(javaKeyCode));
		if(code != null) {
			len = code.length;
			// buffer must hold at least len bytes from index 0, or System.arraycopy throws; the
			// stored array is only read, never handed out.
			System.arraycopy(code, 0, buffer, 0, len);
		}
		return len;
	}

	/**
	 * 
	 * @param javaKeyCode
	 * @param rawModifiers
	 * @param buffer
	 * @return number of bytes copied into buffer; zero if none applicable
	 */
	public int keyUp(int javaKeyCode,int rawModifiers,byte[] buffer) {
		byte[] code = null;
		int len = 0;
		// Same mask as keyDown, so both sides agree on the key and on the flag updates.
		javaKeyCode = javaKeyCode &0x1FFFFFFF;
		if(javaKeyCode==18188)
			extendedHeld = false;
		if(javaKeyCode==17)
			ctrlHeld  = false;
		// Pause pressed as Cancel is released as Cancel
		if(javaKeyCode==19) {
			// Uses the choice fixed at press time rather than the current flags, which may already
			// have been cleared.
			if(pauseAsCancel) {
				javaKeyCode = 3;
			}
		}
		// The release map holds some codes absent from the press map, so here they can produce
		// bytes that keyDown would not.
		code = (byte[])releaseCodes.get(new Integer(javaKeyCode));
		if(code != null) {
			len = code.length;
			System.arraycopy(code, 0, buffer, 0, len);
		}
		return len;
	}

	/**
	 * Ids 17920 to 17923 map in order to the four placeholders rows; the last row is empty.
	 */
	void initExtraCodes() {
		extraCodes.put(new Integer(17920),placeholders[0]);
		extraCodes.put(new Integer(17921),placeholders[1]);
		extraCodes.put(new Integer(17922),placeholders[2]);
		extraCodes.put(new Integer(17923),placeholders[3]);
	}

	/**
	 * Copies the sequence for id into buffer and returns its length; an unknown id and 17923,
	 * whose row is empty, both return zero. buffer needs room for the longest row, eight bytes.
	 */
	public int getExtraCode(int id,byte[] buffer) {
		byte[] code = null;
		int len = 0;
		code = (byte[]) extraCodes.get(new Integer(id));
		if(code != null) {
			len = code.length;
			System.arraycopy(code, 0, buffer, 0, len);
		}
		return len;
	}

	/**
	 * Every entry passes an empty array, so all press bytes come from scanCode with the release
	 * bit clear; a key added here without a KeyMapTable row makes keyDown return zero for it.
	 */
	private void initPressCodes() {
		putCode(pressCodes, 192, new byte[]{});
		putCode(pressCodes, 49, new byte[]{});
		putCode(pressCodes, 50, new byte[]{});
		putCode(pressCodes, 51, new byte[]{});
		putCode(pressCodes, 52, new byte[]{});
		putCode(pressCodes, 53, new byte[]{});
		putCode(pressCodes, 54, new byte[]{});
		putCode(pressCodes, 55, new byte[]{});
		putCode(pressCodes, 56, new byte[]{});
		putCode(pressCodes, 57, new byte[]{});
		putCode(pressCodes, 48, new byte[]{});
		putCode(pressCodes, 45, new byte[]{});
		putCode(pressCodes, 61, new byte[]{});
		putCode(pressCodes, 8, new byte[]{});
		putCode(pressCodes, 9, new byte[]{});
		putCode(pressCodes, 81, new byte[]{});
		putCode(pressCodes, 87, new byte[]{});
		putCode(pressCodes, 69, new byte[]{});
		putCode(pressCodes, 82, new byte[]{});
		putCode(pressCodes, 84, new byte[]{});
		putCode(pressCodes, 89, new byte[]{});
		putCode(pressCodes, 85, new byte[]{});
		putCode(pressCodes, 73, new byte[]{});
		putCode(pressCodes, 79, new byte[]{});
		putCode(pressCodes, 80, new byte[]{});
		putCode(pressCodes, 20, new byte[]{});
		putCode(pressCodes, 65, new byte[]{});
		putCode(pressCodes, 83, new byte[]{});
		putCode(pressCodes, 68, new byte[]{});
		putCode(pressCodes, 70, new byte[]{});
		putCode(pressCodes, 71, new byte[]{});
		putCode(pressCodes, 72, new byte[]{});
		putCode(pressCodes, 74, new byte[]{});
		putCode(pressCodes, 75, new byte[]{});
		putCode(pressCodes, 76, new byte[]{});
		putCode(pressCodes, 59, new byte[]{});
		putCode(pressCodes, 222, new byte[]{});
		putCode(pressCodes, 10, new byte[]{});
		putCode(pressCodes, 18195, new byte[]{});
		putCode(pressCodes, 18196, new byte[]{});
		putCode(pressCodes, 16, new byte[]{});
		putCode(pressCodes, 18186, new byte[]{});
		putCode(pressCodes, 90, new byte[]{});
		putCode(pressCodes, 88, new byte[]{});
		putCode(pressCodes, 67, new byte[]{});
		putCode(pressCodes, 86, new byte[]{});
		putCode(pressCodes, 66, new byte[]{});
		putCode(pressCodes, 78, new byte[]{});
		putCode(pressCodes, 77, new byte[]{});
		putCode(pressCodes, 44, new byte[]{});
		putCode(pressCodes, 46, new byte[]{});
		putCode(pressCodes, 47, new byte[]{});
		putCode(pressCodes, 17, new byte[]{});
		putCode(pressCodes, 18188, new byte[]{});
		putCode(pressCodes, 18, new byte[]{});
		putCode(pressCodes, 18187, new byte[]{});
		putCode(pressCodes, 65406, new byte[]{});
		putCode(pressCodes, 32, new byte[]{});
		putCode(pressCodes, 155, new byte[]{});
		putCode(pressCodes, 36, new byte[]{});
		putCode(pressCodes, 33, new byte[]{});
		putCode(pressCodes, 127, new byte[]{});
		putCode(pressCodes, 35, new byte[]{});
		putCode(pressCodes, 34, new byte[]{});
		putCode(pressCodes, 37, new byte[]{});
		putCode(pressCodes, 39, new byte[]{});
		putCode(pressCodes, 38, new byte[]{});
		putCode(pressCodes, 40, new byte[]{});
		putCode(pressCodes, 144, new byte[]{});
		putCode(pressCodes, 96, new byte[]{});
		putCode(pressCodes, 97, new byte[]{});
		putCode(pressCodes, 98, new byte[]{});
		putCode(pressCodes, 99, new byte[]{});
		putCode(pressCodes, 100, new byte[]{});
		putCode(pressCodes, 101, new byte[]{});
		putCode(pressCodes, 102, new byte[]{});
		putCode(pressCodes, 103, new byte[]{});
		putCode(pressCodes, 104, new byte[]{});
		putCode(pressCodes, 105, new byte[]{});
		putCode(pressCodes, 225, new byte[]{});
		putCode(pressCodes, 226, new byte[]{});
		putCode(pressCodes, 227, new byte[]{});
		putCode(pressCodes, 224, new byte[]{});
		putCode(pressCodes, 107, new byte[]{});
		putCode(pressCodes, 109, new byte[]{});
		putCode(pressCodes, 106, new byte[]{});
		putCode(pressCodes, 111, new byte[]{});
		putCode(pressCodes, 12, new byte[]{});
		putCode(pressCodes, 110, new byte[]{});
		putCode(pressCodes, 27, new byte[]{});
		putCode(pressCodes, 112, new byte[]{});
		putCode(pressCodes, 113, new byte[]{});
		putCode(pressCodes, 114, new byte[]{});
		putCode(pressCodes, 115, new byte[]{});
		putCode(pressCodes, 116, new byte[]{});
		putCode(pressCodes, 117, new byte[]{});
		putCode(pressCodes, 118, new byte[]{});
		putCode(pressCodes, 119, new byte[]{});
		putCode(pressCodes, 120, new byte[]{});
		putCode(pressCodes, 121, new byte[]{});
		putCode(pressCodes, 122, new byte[]{});
		putCode(pressCodes, 123, new byte[]{});
		putCode(pressCodes, 145, new byte[]{});
		putCode(pressCodes, 3, new byte[]{});
		putCode(pressCodes, 19, new byte[]{});
		putCode(pressCodes, 234, new byte[]{});
		putCode(pressCodes, 233, new byte[]{});
		putCode(pressCodes, 232, new byte[]{});
		putCode(pressCodes, 236, new byte[]{});
		putCode(pressCodes, 229, new byte[]{});
		putCode(pressCodes, 230, new byte[]{});
		putCode(pressCodes, 178, new byte[]{});
		putCode(pressCodes, 235, new byte[]{});
		putCode(pressCodes, 161, new byte[]{});
		putCode(pressCodes, 223, new byte[]{});
		putCode(pressCodes, 244, new byte[]{});
		putCode(pressCodes, 29, new byte[]{});
		putCode(pressCodes, 28, new byte[]{});
		putCode(pressCodes, 241, new byte[]{});
		putCode(pressCodes, 242, new byte[]{});
		putCode(pressCodes, 514, new byte[]{});
		putCode(pressCodes, 30, new byte[]{});
		putCode(pressCodes, 512, new byte[]{});
		putCode(pressCodes, 513, new byte[]{});
		putCode(pressCodes, 240, new byte[]{});
		putCode(pressCodes, 18181, new byte[]{});
		putCode(pressCodes, 18184, new byte[]{});
		putCode(pressCodes, 153, new byte[]{});
		putCode(pressCodes, 18177, new byte[]{});
		putCode(pressCodes, 18178, new byte[]{});
		putCode(pressCodes, 525, new byte[]{});
		putCode(pressCodes, 18182, new byte[]{});
		putCode(pressCodes, 18183, new byte[]{});
		putCode(pressCodes, 18185, new byte[]{});
		putCode(pressCodes, 91, new byte[]{});
		putCode(pressCodes, 18191, new byte[]{});
		putCode(pressCodes, 93, new byte[]{});
		putCode(pressCodes, 18192, new byte[]{});
		putCode(pressCodes, 92, new byte[]{});
		putCode(pressCodes, 18193, new byte[]{});
		putCode(pressCodes, 154, new byte[]{});
		putCode(pressCodes, 18189, new byte[]{});
		putCode(pressCodes, 18190, new byte[]{});
		putCode(pressCodes, 156, new byte[]{});
		putCode(pressCodes, 65480, new byte[]{});
		putCode(pressCodes, 65482, new byte[]{});
		putCode(pressCodes, 18434, new byte[]{});
		putCode(pressCodes, 18433, new byte[]{});
		putCode(pressCodes, 65488, new byte[]{});
		putCode(pressCodes, 65481, new byte[]{});
		putCode(pressCodes, 65483, new byte[]{});
		putCode(pressCodes, 65485, new byte[]{});
		putCode(pressCodes, 65487, new byte[]{});
		putCode(pressCodes, 65489, new byte[]{});
		putCode(pressCodes, 18435, new byte[]{});
		putCode(pressCodes, 18436, new byte[]{});
		putCode(pressCodes, 18437, new byte[]{});
		putCode(pressCodes, 18438, new byte[]{});
	}

	/**
	 * Mirrors the press list, but with the release bit set by putCode, plus a few codes the press
	 * list lacks.
	 */
	private void initReleaseCodes() {
		putCode(releaseCodes, 192, new byte[]{});
		putCode(releaseCodes, 49, new byte[]{});
		putCode(releaseCodes, 50, new byte[]{});
		putCode(releaseCodes, 51, new byte[]{});
		putCode(releaseCodes, 52, new byte[]{});
		putCode(releaseCodes, 53, new byte[]{});
		putCode(releaseCodes, 54, new byte[]{});
		putCode(releaseCodes, 55, new byte[]{});
		putCode(releaseCodes, 56, new byte[]{});
		putCode(releaseCodes, 57, new byte[]{});
		putCode(releaseCodes, 48, new byte[]{});
		putCode(releaseCodes, 45, new byte[]{});
		putCode(releaseCodes, 61, new byte[]{});
		putCode(releaseCodes, 8, new byte[]{});
		putCode(releaseCodes, 9, new byte[]{});
		putCode(releaseCodes, 81, new byte[]{});
		putCode(releaseCodes, 87, new byte[]{});
		putCode(releaseCodes, 69, new byte[]{});
		putCode(releaseCodes, 82, new byte[]{});
		putCode(releaseCodes, 84, new byte[]{});
		putCode(releaseCodes, 89, new byte[]{});
		putCode(releaseCodes, 85, new byte[]{});
		putCode(releaseCodes, 73, new byte[]{});
		putCode(releaseCodes, 79, new byte[]{});
		putCode(releaseCodes, 80, new byte[]{});
		putCode(releaseCodes, 20, new byte[]{});
		putCode(releaseCodes, 65, new byte[]{});
		putCode(releaseCodes, 83, new byte[]{});
		putCode(releaseCodes, 68, new byte[]{});
		putCode(releaseCodes, 70, new byte[]{});
		putCode(releaseCodes, 71, new byte[]{});
		putCode(releaseCodes, 72, new byte[]{});
		putCode(releaseCodes, 74, new byte[]{});
		putCode(releaseCodes, 75, new byte[]{});
		putCode(releaseCodes, 76, new byte[]{});
		putCode(releaseCodes, 59, new byte[]{});
		putCode(releaseCodes, 222, new byte[]{});
		putCode(releaseCodes, 10, new byte[]{});
		putCode(releaseCodes, 18195, new byte[]{});
		putCode(releaseCodes, 18196, new byte[]{});
		putCode(releaseCodes, 16, new byte[]{});
		putCode(releaseCodes, 18186, new byte[]{});
		putCode(releaseCodes, 90, new byte[]{});
		putCode(releaseCodes, 88, new byte[]{});
		putCode(releaseCodes, 67, new byte[]{});
		putCode(releaseCodes, 86, new byte[]{});
		putCode(releaseCodes, 66, new byte[]{});
		putCode(releaseCodes, 78, new byte[]{});
		putCode(releaseCodes, 77, new byte[]{});
		putCode(releaseCodes, 44, new byte[]{});
		putCode(releaseCodes, 46, new byte[]{});
		putCode(releaseCodes, 47, new byte[]{});
		putCode(releaseCodes, 17, new byte[]{});
		putCode(releaseCodes, 18188, new byte[]{});
		putCode(releaseCodes, 18, new byte[]{});
		putCode(releaseCodes, 18187, new byte[]{});
		putCode(releaseCodes, 65406, new byte[]{});
		putCode(releaseCodes, 32, new byte[]{});
		putCode(releaseCodes, 155, new byte[]{});
		putCode(releaseCodes, 36, new byte[]{});
		putCode(releaseCodes, 33, new byte[]{});
		putCode(releaseCodes, 127, new byte[]{});
		putCode(releaseCodes, 35, new byte[]{});
		putCode(releaseCodes, 34, new byte[]{});
		putCode(releaseCodes, 37, new byte[]{});
		putCode(releaseCodes, 39, new byte[]{});
		putCode(releaseCodes, 38, new byte[]{});
		putCode(releaseCodes, 40, new byte[]{});
		putCode(releaseCodes, 144, new byte[]{});
		putCode(releaseCodes, 96, new byte[]{});
		putCode(releaseCodes, 97, new byte[]{});
		putCode(releaseCodes, 98, new byte[]{});
		putCode(releaseCodes, 99, new byte[]{});
		putCode(releaseCodes, 100, new byte[]{});
		putCode(releaseCodes, 101, new byte[]{});
		putCode(releaseCodes, 102, new byte[]{});
		putCode(releaseCodes, 103, new byte[]{});
		putCode(releaseCodes, 104, new byte[]{});
		putCode(releaseCodes, 105, new byte[]{});
		putCode(releaseCodes, 225, new byte[]{});
		putCode(releaseCodes, 226, new byte[]{});
		putCode(releaseCodes, 227, new byte[]{});
		putCode(releaseCodes, 224, new byte[]{});
		putCode(releaseCodes, 107, new byte[]{});
		putCode(releaseCodes, 109, new byte[]{});
		putCode(releaseCodes, 106, new byte[]{});
		putCode(releaseCodes, 111, new byte[]{});
		putCode(releaseCodes, 12, new byte[]{});
		putCode(releaseCodes, 110, new byte[]{});
		putCode(releaseCodes, 27, new byte[]{});
		putCode(releaseCodes, 112, new byte[]{});
		putCode(releaseCodes, 113, new byte[]{});
		putCode(releaseCodes, 114, new byte[]{});
		putCode(releaseCodes, 115, new byte[]{});
		putCode(releaseCodes, 116, new byte[]{});
		putCode(releaseCodes, 117, new byte[]{});
		putCode(releaseCodes, 118, new byte[]{});
		putCode(releaseCodes, 119, new byte[]{});
		putCode(releaseCodes, 120, new byte[]{});
		putCode(releaseCodes, 121, new byte[]{});
		putCode(releaseCodes, 122, new byte[]{});
		putCode(releaseCodes, 123, new byte[]{});
		putCode(releaseCodes, 145, new byte[]{});
		putCode(releaseCodes, 3, new byte[]{});
		putCode(releaseCodes, 19, new byte[]{});
		putCode(releaseCodes, 234, new byte[]{});
		putCode(releaseCodes, 233, new byte[]{});
		putCode(releaseCodes, 232, new byte[]{});
		putCode(releaseCodes, 236, new byte[]{});
		putCode(releaseCodes, 229, new byte[]{});
		putCode(releaseCodes, 230, new byte[]{});
		putCode(releaseCodes, 178, new byte[]{});
		putCode(releaseCodes, 235, new byte[]{});
		putCode(releaseCodes, 161, new byte[]{});
		putCode(releaseCodes, 223, new byte[]{});
		putCode(releaseCodes, 244, new byte[]{});
		putCode(releaseCodes, 29, new byte[]{});
		putCode(releaseCodes, 28, new byte[]{});
		putCode(releaseCodes, 241, new byte[]{});
		putCode(releaseCodes, 242, new byte[]{});
		putCode(releaseCodes, 514, new byte[]{});
		putCode(releaseCodes, 30, new byte[]{});
		putCode(releaseCodes, 512, new byte[]{});
		putCode(releaseCodes, 513, new byte[]{});
		putCode(releaseCodes, 240, new byte[]{});
		putCode(releaseCodes, 18181, new byte[]{});
		putCode(releaseCodes, 18184, new byte[]{});
		putCode(releaseCodes, 153, new byte[]{});
		putCode(releaseCodes, 18177, new byte[]{});
		putCode(releaseCodes, 18178, new byte[]{});
		putCode(releaseCodes, 525, new byte[]{});
		putCode(releaseCodes, 18182, new byte[]{});
		putCode(releaseCodes, 18183, new byte[]{});
		putCode(releaseCodes, 18185, new byte[]{});
		putCode(releaseCodes, 91, new byte[]{});
		putCode(releaseCodes, 18191, new byte[]{});
		putCode(releaseCodes, 93, new byte[]{});
		putCode(releaseCodes, 18192, new byte[]{});
		putCode(releaseCodes, 92, new byte[]{});
		putCode(releaseCodes, 18193, new byte[]{});
		putCode(releaseCodes, 154, new byte[]{});
		putCode(releaseCodes, 18189, new byte[]{});
		putCode(releaseCodes, 18190, new byte[]{});
		// 65312, 263 and 18194, like 18689 at the end, have no press entry, so keyDown returns
		// zero for them while keyUp can return bytes.
		putCode(releaseCodes, 65312, new byte[]{});
		putCode(releaseCodes, 263, new byte[]{});
		putCode(releaseCodes, 18194, new byte[]{});
		putCode(releaseCodes, 156, new byte[]{});
		putCode(releaseCodes, 65480, new byte[]{});
		putCode(releaseCodes, 65482, new byte[]{});
		putCode(releaseCodes, 18434, new byte[]{});
		putCode(releaseCodes, 18433, new byte[]{});
		putCode(releaseCodes, 65488, new byte[]{});
		putCode(releaseCodes, 65481, new byte[]{});
		putCode(releaseCodes, 65483, new byte[]{});
		putCode(releaseCodes, 65485, new byte[]{});
		putCode(releaseCodes, 65487, new byte[]{});
		putCode(releaseCodes, 65489, new byte[]{});
		putCode(releaseCodes, 18435, new byte[]{});
		putCode(releaseCodes, 18436, new byte[]{});
		putCode(releaseCodes, 18437, new byte[]{});
		putCode(releaseCodes, 18438, new byte[]{});
		putCode(releaseCodes, 18689, new byte[]{});
	}
	
}
