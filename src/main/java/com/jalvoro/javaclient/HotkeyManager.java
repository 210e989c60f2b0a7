/*
 * Keeps hotkey macros for a session in three lists: seven built-in entries (primaryEntries), a
 * second list (secondaryEntries) and macros parsed from a received buffer (parsedEntries). rebuild
 * turns active macros into encoded BufferState records in pendingEvents, each tagged with its list
 * and index. activate later takes a record by position and either runs a menu action or replays a
 * macro on a worker thread. Key lists are converted to and from bytes in one of two encodings
 * chosen by the static setup call, which must run before any encoding or decoding. getInstance
 * hands out one shared instance.
 */
package com.jalvoro.javaclient;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class HotkeyManager implements Serializable
{
	/**
	 * In this class it serves only as the source component for KeyEvents built to translate key
	 * codes.
	 */
	static JLabel statusLabel = new JLabel();
	private static boolean useAltEncoding = false;
	private static KeyCodeTable keyTable = null;
	private static HotkeyManager instance = null;

	private Vector primaryEntries;
	private Vector secondaryEntries;
	private Vector parsedEntries;

	private boolean dirty;
	private int f6KeyCode;
	private int f6KeyLocation;
	private int f5KeyCode;
	private int f5KeyLocation;

	ViewerWindow listener;
	Vector pendingEvents;

	boolean busy;
	int activeIndex;

	/**
	 * Order matters: resetEntries and buildEntries treat index 0, 5 and 6 specially, and an
	 * entry's index becomes the action number MenuActionTask receives.
	 */
	final String[] entryNames = new String[] {
		"Exit Remote Location", "Adjust Video"
		, "Toggle Control Panel", "Adjust Mouse"
		, "Show/Hide Local Cursor", "Substitute Ctrl Key"
		, "Substitute Alt Key" };

	/**
	 * Parallel to entryNames; resetEntries expands each code into a press and a release event.
	 */
	final int[][] entryKeyCodes = new int[][] {
		{ 113, 114, 115 }, { 116, 117, 118 }
		, { 114, 115, 116 }, { 119, 118, 117 }
		, { 115, 116 }, { 122 }, { 123 } };

	boolean enabled;

	/**
	 * Static scratch results written by matchSequence and read by decodeNarrow straight after a
	 * match.
	 */
	static int matchedKey;
	static int matchedLength;

	public static HotkeyManager getInstance()
	{
		if (instance == null) {
			instance = new HotkeyManager();
		}

		return instance;
	}

	public static void setup(boolean altEncoding, KeyCodeTable table)
	{
		useAltEncoding = altEncoding;
		keyTable = table;
	}

	/**
	 * Only press events (flags 32769) contribute names, but the suffix follows the last element
	 * even when it is a release; press F1, release F1, press F2 with "," gives "F1,F2,". The
	 * separator is dropped only when element 0 is a press, and an empty vector gives "".
	 */
	static String joinKeyNames(Vector keys, String separator, String suffix)
	{
		String str = "";
		int size = keys.size();
		for (int i = 0; i < size; i++) {
			CellKey key = (CellKey)keys.get(i);
			if (key.flags == 32769) {
				String arg = separator;
				if (i == 0) {
					arg = "";
				}

				str += arg + keyName(key.row);
			}

			if (i == size - 1) {
				str += suffix;
			}
		}

		return str;
	}

	/**
	 * Two codes get fixed Windows-key names; any other is turned into a KeyEvent and named by
	 * KeyEvent.getKeyText, whose text depends on the AWT locale.
	 */
	static String keyName(int keyCode)
	{
		if (keyCode == 18177)
			return "L Win";

		if (keyCode == 18178)
			return "R Win";

		KeyEvent keyEvent = KeySender.createKeyEvent(statusLabel, keyCode);
		return KeyEvent.getKeyText(keyEvent.getKeyCode());
	}

	HotkeyManager()
	{
		enabled = true;
		primaryEntries = new Vector();
		secondaryEntries = new Vector();
		parsedEntries = new Vector();
		pendingEvents = new Vector();
		activeIndex = -1;
		busy = false;
		// -1 means no substitute key; the locations stay 0 until buildEntries fills them.
		f6KeyCode = f5KeyCode = -1;
	}

	public void setListener(ViewerWindow frame)
	{
		listener = frame;
	}

	public int getF6KeyCode() { return f6KeyCode; }
	public int getF5KeyCode() { return f5KeyCode; }
	public int getF6KeyLocation() { return f6KeyLocation; }
	public int getF5KeyLocation() { return f5KeyLocation; }
	public Vector getPrimaryEntries() { return primaryEntries; }
	public Vector getSecondaryEntries() { return secondaryEntries; }
	public Vector getSystemMacros() { return parsedEntries; }

	void refresh()
	{
		// The dirty flag stays set until the next readState or writeState.
		rebuild();
		markDirty();
	}

	void markDirty() { dirty = true; }
	public boolean isDirty() { return dirty; }

	/**
	 * A negative selected clears primaryEntries and appends fresh defaults for all seven entries;
	 * a selected of 0 or more resets only that existing entry in place, so primaryEntries must
	 * already hold it.
	 */
	public void resetEntries(int selected)
	{
		if (selected < 0) {
			primaryEntries.clear();
		}

		for (int i = 0; i < entryNames.length; i++) {
			Macro entry;
			if (selected >= 0) {
				if (i != selected) continue;
				entry = (Macro)primaryEntries.get(i);
			}
			else {
				entry = new Macro();
			}
			
			entry.name = Localizer.getInstance().translate(entryNames[i]);
			entry.hotkeys.clear();

			// Each default code yields a press (32769) then a release (32770) of the same key, so
			// { 113, 114, 115 } becomes six events; code 17 gets column 2 instead of 1.
			for (int j = 0; j < entryKeyCodes[i].length; j++) {
				CellKey key1 = new CellKey();
				key1.row = entryKeyCodes[i][j];
				key1.column = 1;
				if (key1.row == 17)
					key1.column = 2;

				key1.flags = 32769;
				entry.hotkeys.add(key1);
				CellKey key2 = new CellKey(key1);
				key2.flags = 32770;
				entry.hotkeys.add(key2);
			}

			// These state values decide which built-ins buildEntries keeps, since it skips any
			// whose getState is 0.
			if ((i == 6) || (i == 5))
			{
				entry.setStateFlagged(0, false, true);
				if (i == 6) {
					entry.setState(1, false);
				}

				entry.interval = 2;
			}
			else if (i == 0) {
				entry.setState(1, false);
			}
			else {
				entry.setState(0, false);
			}

			if (selected < 0) {
				primaryEntries.add(entry);
			}
		}
	}

	public boolean readState(ObjectInputStream stream)
	{
		// Reads the two lists in the order writeState writes them; if only the second read fails,
		// primaryEntries has already been replaced while false is returned.
		try {
			primaryEntries = (Vector)stream.readObject();
			secondaryEntries = (Vector)stream.readObject();
			dirty = false;
			return true;
		}
		catch (Exception e) {
			dirty = true;
		}
		return false;
	}

	public boolean writeState(ObjectOutputStream stream)
	{
		try {
			stream.writeObject(primaryEntries);
			stream.writeObject(secondaryEntries);
			dirty = false;
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public Vector getPendingEvents() { return pendingEvents; }

	public void clearPending()
	{
		pendingEvents.clear();
		f6KeyCode = f5KeyCode = -1;
	}

	/**
	 * Replays keys in order through the viewer's keyboard panel. In mode 1 each event first pauses
	 * key.code; otherwise every tenth event (i = 9, 19, ...) pauses 300 ms. Only events with bit
	 * 0x8000 are sent, as a press unless flags equal 32770, and nothing is sent while listener is
	 * null.
	 */
	void sendKeys(Component kbControl, int mode, Vector keys)
	{
		int keysSg = keys.size();
		busy = true;
		for (int i = 0; i < keysSg; i++) {
			CellKey key = (CellKey)keys.get(i);
			if (mode == 1) {
				AppUtils.sleepMillis(key.code);
			}
			else if (i % 10 == 9) {
				AppUtils.sleepMillis(300L);
			}

			if ((key.flags & 0x8000) != 0) {
				boolean flag = true;
				if (key.flags == 32770) {
					flag = false;
				}

				if (listener != null) {
					listener.getKeyboardHandler().getOverlay().keyboardPanel.dispatchKeyEvent(kbControl, 0, key.row, ' ', key.column, flag);
				}
			}
		}

		busy = false;
	}

	public int trigger(Component kbControl, int mode, int index)
	{
		// busy is set by sendKeys, so a replay in progress blocks new ones and -1 is returned.
		if (busy) return -1;

		Macro entry = (Macro)secondaryEntries.get(index);
		if (entry == null) return -1;

		// Mode 100 means use the macro's own playbackMode.
		if (mode == 100) {
			mode = entry.playbackMode;
		}
		Vector keys = entry.getMacroEvents();
		HotkeyDispatchTask task = new HotkeyDispatchTask(this, kbControl, mode, keys);

		new Thread(task).start();

		// The caller waits 100 ms after starting the replay thread before returning 1.
		AppUtils.sleepMillis(100L);
		return 1;
	}

	public int encodeKeys(Vector keys, byte[] dst, int dstOff)
	{
		if (useAltEncoding) {
			return encodeWide(keys, dst, dstOff);
		}
		return encodeNarrow(keys, dst, dstOff);
	}

	/**
	 * Each mappable key becomes a 4-byte integer id with 0x8000 set for a release; keys with no id
	 * are skipped, so the byte count returned can be less than 4 per key.
	 */
	private int encodeWide(Vector keys, byte[] dst, int dstOff)
	{
		int keysCg = keys.size();
		int len = 0;

		for (int i = 0; i < keysCg; i++) {
			CellKey key = (CellKey)keys.get(i);
			int keyLoc = KeySender.mapLocationKey(key.row, key.column);
			int mapEntry = KeyMapTable.mapCodeToId(keyLoc);
			if (mapEntry < 0) {
				continue;
			}

			if (key.flags == 32770) {
				mapEntry |= 32768;
			}

			AppUtils.writeIntBE(dst, dstOff, mapEntry);
			dstOff += 4;
			len += 4;
		}

		return len;
	}

	/**
	 * keyTable turns each key into a press sequence (flags 32769) or, for any other flag, a
	 * release sequence, written first into a 24-byte scratch buffer and then copied to dst;
	 * returns the total bytes copied.
	 */
	private int encodeNarrow(Vector keys, byte[] dst, int dstOff)
	{
		byte[] b = new byte[24];
		int keysCg = keys.size();
		int len = 0;

		for (int i = 0; i < keysCg; i++) {
			CellKey key = (CellKey)keys.get(i);
			int keyLoc = KeySender.mapLocationKey(key.row, key.column);
			int bytesEr;
			if (key.flags == 32769) {
				bytesEr = keyTable.keyDown(keyLoc, 0, b);
			}
			else {
				bytesEr = keyTable.keyUp(keyLoc, 0, b);
			}
			System.arraycopy(b, 0, dst, dstOff, bytesEr);
			dstOff += bytesEr;
			len += bytesEr;
		}

		return len;
	}

	/**
	 * Tries entries in the map's iteration order and stops at the first whose whole sequence fits
	 * in the loc bytes left and equals src from srcOff; an entry with an empty sequence never
	 * matches. matchedKey and matchedLength are overwritten for each entry tried, so after true
	 * they describe the match.
	 */
	static boolean matchSequence(Map seqTable, byte[] src, int srcOff, int loc)
	{
		boolean flag = false;

		for (Iterator i = seqTable.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry row = (Map.Entry)i.next();
			int keyId = ((Integer)(Integer)row.getKey()).intValue();
			byte[] sequence = (byte[])(byte[])row.getValue();
			int mSg = sequence.length;
			matchedKey = keyId;
			matchedLength = mSg;

			for (int j = 0; j < sequence.length; j++) {
				if ((j < loc) && (sequence[j] == src[(srcOff + j)]))
				{
					flag = true;
				}
				else {
					flag = false;
					break;
				}
			}

			if (flag) {
				break;
			}

		}

		return flag;
	}

	/**
	 * Press names of both lists are compared as comma-joined strings: they conflict when one
	 * starts with the other, and with subset also when one appears later inside the other.
	 * "Ctrl,F2," against "F2," conflicts only with subset, and the trailing comma keeps "F1," from
	 * matching "F10,"; an empty list never conflicts.
	 */
	boolean hasConflict(Vector aKeys, Vector bKeys, boolean subset)
	{
		boolean flag = true;
		String bName = joinKeyNames(aKeys, ",", ",");
		String aName = joinKeyNames(bKeys, ",", ",");

		if ((bName != "") && (aName != "")) {
			if (bName.equals("F1")) {
				bName = "F1,";
			}

			if (aName.equals("F1")) {
				aName = "F1,";
			}

			int aPos = bName.indexOf(aName);
			if (aPos == 0) {
				return flag;
			}

			int bPos = aName.indexOf(bName);
			if (bPos == 0) {
				return flag;
			}

			if ((subset) && ((aPos > 0) || (bPos > 0)))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * The candidate itself is skipped by identity, and each existing macro's isFlagged decides
	 * whether containment counts.
	 */
	private boolean hasConflictIn(Vector groups, Macro candidate)
	{
		int size = groups.size();
		for (int i = 0; i < size; i++) {
			Macro macro = (Macro)groups.get(i);
			if (macro == candidate)
				continue;

			if (hasConflict(macro.getHotkeys(), candidate.getHotkeys(), macro.isFlagged())) {
				return true;
			}
		}
		return false;
	}

	public boolean conflictsAnywhere(Macro candidate)
	{
		boolean flag;
		if ((flag = hasConflictIn(primaryEntries, candidate)) == true) {
			return flag;
		}
		return hasConflictIn(secondaryEntries, candidate);
	}

	/**
	 * Exact, case-sensitive match; the candidate itself is skipped, so keeping its own name does
	 * not count as a duplicate.
	 */
	public boolean hasDuplicateName(Vector groups, Macro candidate, String name)
	{
		int size = groups.size();
		for (int i = 0; i < size; i++) {
			Macro macro = (Macro)groups.get(i);
			if ((macro == candidate) || (!macro.name.equals(name))) {
				continue;
			}
			return true;
		}
		return false;
	}

	public void setEnabled(boolean flag)
	{
		enabled = flag;
	}

	/**
	 * Replaces parsedEntries from src: a 4-byte count, then per macro a 4-byte name length, the
	 * name bytes in the platform charset, a 4-byte key-data length and that many bytes of 4-byte
	 * key words. A key-data length over 512 stops parsing, keeping the macros read so far.
	 */
	public void configure(byte[] src, int srcOff, int srcLen)
	{
		parsedEntries.clear();
		int entries = AppUtils.readIntBE(src, srcOff);
		srcOff += 4;

		for (int i = 0; i < entries; i++) {
			Macro macro = new Macro();

			int nameLen = AppUtils.readIntBE(src, srcOff);
			srcOff += 4;

			macro.name = new String(src, srcOff, nameLen);
			srcOff += nameLen;

			int keySg = AppUtils.readIntBE(src, srcOff);
			srcOff += 4;

			if (keySg > 512) {
				return;
			}

			// j steps by 4, so a key-data length of 12 yields three keys.
			for (int j = 0; j < keySg; j += 4) {
				CellKey key = new CellKey();

				int packed = AppUtils.readIntBE(src, srcOff);
				srcOff += 4;

				if ((packed & 0x8000) == 0) {
					key.flags = 32769;
				}
				else {
					key.flags = 32770;
				}

				int pair = packed & 0x7FFF;
				// A zero code means no pause before each event when sendKeys replays in mode 1.
				key.code = 0;

				int[] loc = KeyMapTable.getMapping(pair);
				key.row = loc[0];
				key.column = loc[1];

				macro.macroEvents.add(key);
			}

			parsedEntries.add(macro);
		}
	}

	public static void decodeKeys(Vector keys, byte[] src, int srcOff, int len)
	{
		if (useAltEncoding) {
			decodeWide(keys, src, srcOff, len);
		}
		else {
			decodeNarrow(keys, src, srcOff, len);
		}
	}

	/**
	 * Reads 4-byte words until len bytes are used; the low 15 bits map back to a key code and bit
	 * 0x8000 selects release. Words with no mapping (-1) are dropped.
	 */
	private static void decodeWide(Vector keys, byte[] src, int srcOff, int len)
	{
		int limit = srcOff + len;

		while (srcOff < limit) {
			int packed = AppUtils.readIntBE(src, srcOff);
			srcOff += 4;

			int pair = packed & 0x7FFF;
			int keyId = KeyMapTable.mapIdToCode(pair);

			int flag = 32769;
			if ((packed & 0x8000) != 0) {
				flag = 32770;
			}

			if (keyId != -1) {
				KeyEvent keyEvent = KeySender.createKeyEvent(statusLabel, keyId);

				CellKey key = new CellKey();
				key.row = keyEvent.getKeyCode();
				key.column = keyEvent.getKeyLocation();
				key.flags = flag;
				keys.add(key);
			}
		}
	}

	/**
	 * At each position, press sequences are tried before release sequences; a match adds one event
	 * and skips its length, otherwise one byte is skipped. If one unknown byte precedes a 2-byte
	 * press sequence, that byte is skipped and one press is added.
	 */
	private static void decodeNarrow(Vector keys, byte[] src, int srcOff, int len)
	{
		HashMap downTab = KeyCodeTable.pressCodes;
		HashMap upTab = KeyCodeTable.releaseCodes;
		int limit = srcOff + len;

		while (srcOff < limit) {
			boolean flag = matchSequence(downTab, src, srcOff, limit - srcOff);
			int flag2 = 32769;
			if (!flag) {
				flag = matchSequence(upTab, src, srcOff, limit - srcOff);
				flag2 = 32770;
			}

			if (!flag) {
				srcOff++;
			}
			else {
				KeyEvent keyEvent = KeySender.createKeyEvent(statusLabel, matchedKey);
				srcOff += matchedLength;

				CellKey key = new CellKey();
				key.row = keyEvent.getKeyCode();
				key.column = keyEvent.getKeyLocation();
				key.flags = flag2;
				keys.add(key);
			}
		}
	}

	/**
	 * Built-in records come first, tagged with bit 31, then the second list's records with bit 30;
	 * activate reads both the tags and these positions.
	 */
	public void rebuild()
	{
		pendingEvents.clear();
		buildEntries(-2147483648, primaryEntries);
		buildEntries(1073741824, secondaryEntries);
	}

	/**
	 * displayIndex is a position in pendingEvents, not in a macro list, since inactive built-ins
	 * are left out; the low 24 bits give the list index. A record tagged 0x40000002 replays
	 * secondaryEntries entry 2 in its own playback mode, while 0x80000000 runs menu action 0.
	 */
	public void activate(int displayIndex)
	{
		if ((displayIndex < 0) || (displayIndex >= pendingEvents.size()) || (!enabled))
		{
			return;
		}
		BufferState state = (BufferState)pendingEvents.get(displayIndex);
		if (state == null) {
			return;
		}
		int packed = state.sectorIndex;
		if ((packed & 0x80000000) != 0) {
			dispatchAction(packed & 0xFFFFFF);
		}
		else if ((packed & 0x40000000) != 0) {
			trigger(new JPanel(), 100, packed & 0xFFFFFF);
		}
	}

	/**
	 * The action runs later on the Swing event thread; nothing happens until setListener has been
	 * called.
	 */
	private void dispatchAction(int action)
	{
		if (listener == null) {
			return;
		}
		SwingUtilities.invokeLater(new MenuActionTask(this, action));
	}

	/**
	 * Each remaining macro with hotkeys becomes a record of two header bytes followed by a 4-byte
	 * id per mappable hotkey, with 0x8000 set for a release.
	 */
	private void buildEntries(int tag, Vector groups)
	{
		byte[] prefix = new byte[256];
		int grpSg = groups.size();

		if (tag == -2147483648) {
			f6KeyCode = f5KeyCode = -1;
		}

		for (int i = 0; i < grpSg; i++) {
			Macro macro = (Macro)groups.get(i);
			if (tag == -2147483648) {
				int keycode = -1;
				int location = -1;
				if ((i == 6) || (i == 5))
				{
					// substitute keys keep only their first hotkey
					Vector groupKeys = macro.getHotkeys();
					if (groupKeys.size() > 1) {
						Object key0 = groupKeys.get(0);
						groupKeys.removeAllElements();
						groupKeys.add(key0);
					}

					// An inactive or empty substitute entry leaves its f5/f6 code at -1.
					if ((macro.getState() == 0) || (groupKeys.size() == 0))
					{
						continue;
					}

					CellKey key = (CellKey)macro.getHotkeys().get(0);
					if (key != null)
					{
						keycode = key.row;
						location = key.column;
					}
					if (i == 6) {
						f6KeyCode = keycode;
						f6KeyLocation = location;
					}

					if (i == 5) {
						f5KeyCode = keycode;
						f5KeyLocation = location;
					}
				}

				if (macro.getState() == 0)
				{
					continue;
				}
			}

			byte[] buffer = new byte[256];
			int cnt = macro.hotkeys.size();
			// A macro whose hotkeys all lack ids still gets a record, with an empty payload.
			if (cnt > 0) {
				int idx = 2;

				for (int j = 0; j < cnt; j++) {
					int mapped = 0;

					CellKey key = (CellKey)macro.hotkeys.get(j);
					int keyLoc = KeySender.mapLocationKey(key.row, key.column);
					int mapEntry = KeyMapTable.mapCodeToId(keyLoc);
					if (mapEntry < 0)
						continue;

					if (key.flags == 32770) {
						mapEntry |= 32768;
					}

					AppUtils.writeIntBE(prefix, idx, mapEntry);
					idx += 4;
				}

				// Payload bytes 0,0,0,113 and 0,0,128,113 sum to 354, stored as (byte)354 = 98,
				// with length 8.
				int total = 0;
				for (int j = 2; j < idx; j++) {
					total += (prefix[j] & 0xFF);
				}

				// header: payload length and byte sum of the payload
				prefix[0] = (byte)(idx - 2);
				prefix[1] = (byte)total;

				BufferState state = new BufferState();
				state.data = new byte[idx];

				System.arraycopy(prefix, 0, state.data, 0, idx);
				// i is the macro's position in its list, so skipped entries leave gaps in i but
				// not in pendingEvents.
				state.sectorIndex = (tag | i);
				pendingEvents.add(state);
			}
		}
	}
}
