/*
 * Holds two macro lists, fixed menu hotkeys and user hotkeys, turns them into tagged byte packets,
 * and plays or dispatches those packets by position. resetHotkeys fills the eight menu slots with
 * defaults. rebuildPackets encodes both lists and refreshes the substitute Ctrl and Alt keys along
 * the way. activate looks up a packet and either posts a toolbar action or replays a user macro on
 * a worker thread. loadState and saveState stream both lists, and loadKeys and decodeKeys parse
 * key streams back into KeyStroke2 entries. A static singleton and the static encoder settings
 * from configure are shared by every caller.
 */
package com.jalvoro.javaclient;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class HotkeyManager implements Serializable {
	/**
	 * Shared component passed to KeyEventLookup.toKeyEvent when key codes are turned into
	 * KeyEvents.
	 */
	static JLabel labelCache = new JLabel();
	/**
	 * Picks the encoding path in encodeKeys and decodeKeys; only configure sets it.
	 */
	private static boolean useLegacyKeys = false;
	/**
	 * Encoder used when useLegacyKeys is false; encodeWithLegacyMap calls it directly, so
	 * configure must run first in that mode.
	 */
	private static CommandEncoder keyMaps = null;

	private static HotkeyManager instance = null;

	/**
	 * After resetHotkeys(-1), holds eight menu macros in menuNames order; slot 6 is the substitute
	 * Ctrl key and slot 7 the substitute Alt key.
	 */
	private Vector hotkeys;
	/**
	 * User macros; their packets carry the 0x40000000 tag and replay through runHotkeyAsync.
	 */
	private Vector secondaryHotkeys;
	/**
	 * Macros parsed by loadKeys; cleared at the start of each call.
	 */
	private Vector parsedHotkeys;
	/**
	 * Set by markDirty and by a failed load, cleared by a successful load or save.
	 */
	private boolean dirty = false;

	/**
	 * Key code and location of the first key in slot 7 (Alt) and slot 6 (Ctrl), filled by
	 * buildPackets; a code of -1 means that slot is off or has no keys.
	 */
	private int substituteAltCode;
	private int substituteAltLocation;
	private int substituteCtrlCode;
	private int substituteCtrlLocation;

	RemoteViewerFrame session = null;
	/**
	 * KeyCommand list rebuilt by rebuildPackets; activate indexes it by position, and skipped
	 * macros shift those positions away from slot numbers.
	 */
	Vector packets;
	/**
	 * True while sendKeys plays a macro; runHotkeyAsync refuses new playback until it clears.
	 */
	boolean sending = false;

	/**
	 * -1 until the first local-cursor hotkey, then flipped between 0 and 1 by ActionDispatchTask.
	 */
	int toggleState = -1;

	final String[] menuNames = { "Exit Remote Location",  "Adjust Video",  "Toggle Control Panel",  "Adjust Mouse",
			"Video Auto-Sync",  "Show/Hide Local Cursor",  "Substitute Ctrl Key",  "Substitute Alt Key" };

	/**
	 * Default key codes for each menuNames slot; resetHotkeys turns each code into a key-down and
	 * key-up pair.
	 */
	final int[][] defaultKeys = { { 113, 114, 115 }, { 116, 117, 118 },
			{ 114, 115, 116 }, { 119, 118, 117 }, { 117, 118, 119 },
			{ 115, 116 }, { 122 }, { 123 } };

	/**
	 * When false, activate ignores every packet.
	 */
	boolean enabled = true;

	public static HotkeyManager getInstance() {
		if (instance == null)
			instance = new HotkeyManager();
		return instance;
	}

	public static void configure(boolean useLegacy, CommandEncoder encoder) {
		useLegacyKeys = useLegacy;
		keyMaps = encoder;
	}

	/**
	 * Two codes get fixed names; any other code is turned into a KeyEvent and named through
	 * KeyEvent.getKeyText.
	 */
	static String keyName(int keyCode) {
		if (keyCode == 0x4701)
			return "L Win";
		else if (keyCode == 0x4702)
			return "R Win";
		else {
			int code = KeyEventLookup.toKeyEvent(labelCache, keyCode).getKeyCode();
			return KeyEvent.getKeyText(code);
		}
	}

	/**
	 * Joins the names of key-down entries, putting prefix before each one except an entry at index
	 * 0, and appends suffix once when the last index is reached. For example, [A down, A up, B
	 * down, B up] with "," and "," gives "A,B,"; an empty list gives "".
	 */
	static String buildKeyText(Vector hotkeys, String prefix, String suffix) {
		String keyText = "";
		int size = hotkeys.size();
		for (int i = 0; i < size; i++) {
			KeyStroke2 hotkeyEntry = (KeyStroke2) hotkeys.get(i);
			if (hotkeyEntry.type == 32769) {
				String part = prefix;
				if (i == 0)
					part = "";
				keyText += part + keyName(hotkeyEntry.keyCode);
			}

			if (i == size - 1)
				keyText += suffix;
		}

		return keyText;
	}

	/**
	 * Substitute codes start at -1, the same value buildPackets uses for an unset substitute key.
	 */
	HotkeyManager() {
		hotkeys = new Vector();
		secondaryHotkeys = new Vector();
		parsedHotkeys = new Vector();
		packets = new Vector();
		substituteCtrlCode = substituteAltCode = -1;
	}

	public void setSession(RemoteViewerFrame frame) {
		session = frame;
	}

	public int getSubstituteAltCode() {
		return substituteAltCode;
	}

	public int getSubstituteCtrlCode() {
		return substituteCtrlCode;
	}

	public int getSubstituteAltLocation() {
		return substituteAltLocation;
	}

	public int getSubstituteCtrlLocation() {
		return substituteCtrlLocation;
	}

	public Vector getHotkeys() {
		return hotkeys;
	}

	public Vector getSecondaryHotkeys() {
		return secondaryHotkeys;
	}

	public Vector getParsedHotkeys() {
		return parsedHotkeys;
	}

	void refreshAll() {
		rebuildPackets();
		markDirty();
	}

	void markDirty() {
		dirty = true;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * hotkeys must hold at least eight macros. A translated name that measures wider than 125 in
	 * the table font falls back to the untranslated menu name.
	 */
	public void localizeNames(Component component) {
		for (int i = 0; i < menuNames.length; i++) {
			Macro macro = (Macro) hotkeys.get(i);
			String name = Translator.getInstance().translate(menuNames[i]);
			int nameLength = ComponentTranslator.measureText(component, "Table.font", name);

			if (nameLength > 125)
				name = menuNames[i];
			macro.name = name;
		}
	}

	/**
	 * A negative slot rebuilds all eight menu macros from scratch; a slot from 0 to 7 resets only
	 * that existing macro in place; any larger value changes nothing.
	 */
	public void resetHotkeys(int slot) {
		if (slot < 0)
			hotkeys.clear();

		for (int i = 0; i < menuNames.length; i++) {
			Macro hotkeyMacro;
			if (slot < 0) {
				hotkeyMacro = new Macro();
			} else if (i == slot) {
				hotkeyMacro = (Macro) hotkeys.get(i);
			} else {
				continue;
			}

			hotkeyMacro.name = Translator.getInstance().translate(menuNames[i]);
			hotkeyMacro.keys.clear();

			for (int j = 0; j < defaultKeys[i].length; j++) {
				int keyCode = defaultKeys[i][j];
				KeyStroke2 keyDown = new KeyStroke2();
				keyDown.keyCode = keyCode;
				keyDown.location = 1;
				// Key code 17 gets location 2; every other default key gets location 1.
				if (keyDown.keyCode == 17)
					keyDown.location = 2;

				keyDown.type = 32769;

				hotkeyMacro.keys.add(keyDown);
				// Each key is released before the next one is pressed, so {113, 114, 115} becomes
				// six strokes.
				KeyStroke2 keyUp = new KeyStroke2(keyDown);
				keyUp.type = 32770;

				hotkeyMacro.keys.add(keyUp);
			}

			if (i == 7 || i == 6) {
				hotkeyMacro.setStateEnabled(0, false, true);

				if (i == 7)
					hotkeyMacro.setState(1, false);
				hotkeyMacro.delay = 2;
			} else {
				if (i == 0)
					hotkeyMacro.setState(1, false);
				else {
					hotkeyMacro.setState(0, false);
				}
			}
			// A single-slot reset edits the existing macro, so only a full rebuild appends.
			if (slot < 0)
				hotkeys.add(hotkeyMacro);
		}
	}

	/**
	 * Reads the two lists in the order saveState writes them. Any failure returns false and marks
	 * dirty, and hotkeys stays replaced if only the second read failed. Packets are not rebuilt
	 * here.
	 */
	public boolean loadState(ObjectInputStream in) {
		try {
			hotkeys = (Vector) in.readObject();
			secondaryHotkeys = (Vector) in.readObject();

			dirty = false;
			return true;
		} catch (Exception e) {
			dirty = true;

		}
		return false;
	}

	/**
	 * Writes the menu list, then the user list; an IOException returns false and leaves dirty
	 * unchanged.
	 */
	public boolean saveState(ObjectOutputStream out) {
		try {
			out.writeObject(hotkeys);
			out.writeObject(secondaryHotkeys);

			dirty = false;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public Vector getPackets() {
		return packets;
	}

	/**
	 * Plays each stroke through the session keyboard. Playback code 1 waits each entry's own
	 * delay; any other code waits 10 per stroke and 200 on every 20th stroke (indexes 19, 39 and
	 * so on).
	 */
	void sendKeys(Component component, int timeoutKeyCode, Vector macroKeys) {
		int numKeys = macroKeys.size();
		sending = true;

		for (int i = 0; i < numKeys; i++) {
			KeyStroke2 hotkeyEntry = (KeyStroke2) macroKeys.get(i);
			if (timeoutKeyCode == 1) {
				ClientUtils.sleep(hotkeyEntry.delay);
			} else if (i % 20 == 19) {
				ClientUtils.sleep(200L);
			} else {
				ClientUtils.sleep(10L);
			}

			// Both stroke types, 32769 and 32770, have bit 0x8000 set. Entries without it only
			// cost their pause; 32770 sends a release and anything else sends a press.
			if ((hotkeyEntry.type & 0x8000) != 0) {
				boolean pressed = true;
				if (hotkeyEntry.type == 32770)
					pressed = false;

				// Without a session the pauses still run but no key is sent.
				if (session != null)
					session.getInputHandler().getKeyboard().keyHandler.sendKey(component, 0, hotkeyEntry.keyCode, ' ',
							hotkeyEntry.location, pressed);
			}
		}
		sending = false;
	}

	/**
	 * Returns -1 while another playback is running or when the slot holds null; otherwise it
	 * starts the worker thread, pauses 100 and returns 1. macroIndex must be a valid position in
	 * secondaryHotkeys, and a keyCode of 100 defers to the macro's own playbackMode.
	 */
	public int runHotkeyAsync(Component component, int keyCode, int macroIndex) {
		if (sending)
			return -1;
		Macro hotkeyMacro = (Macro) secondaryHotkeys.get(macroIndex);
		if (hotkeyMacro == null)
			return -1;
		if (keyCode == 100)
			keyCode = hotkeyMacro.playbackMode;
		Vector keys = hotkeyMacro.getMacroKeys();
		Runnable dispatchTask = new HotkeyDispatchTask(this, component, keyCode, keys);
		Thread thread = new Thread(dispatchTask);
		thread.start();
		ClientUtils.sleep(100L);
		return 1;
	}

	/**
	 * Returns the number of bytes written into target from offset. When useLegacyKeys is true,
	 * each stroke becomes a 4-byte big-endian KeyCodeMapper code; otherwise it becomes the
	 * CommandEncoder's byte sequence.
	 */
	public int encodeKeys(Vector keys, byte[] target, int offset) {
		return useLegacyKeys ? encodeWithMapping(keys, target, offset) : encodeWithLegacyMap(keys, target, offset);
	}

	private int encodeWithMapping(Vector keys, byte[] target, int offset) {
		int i = 0;
		int length = keys.size();
		int total = 0;

		while (i < length) {
			KeyStroke2 entry = (KeyStroke2) keys.get(i);

			int encoded = KeyCodeMapper.toDeviceCode(KeyEventLookup.toVirtualKey(entry.keyCode, entry.location));

			// A negative device code drops the key and writes nothing; a key-up stroke sets bit
			// 0x8000.
			if (encoded >= 0) {
				if (entry.type == 32770) {
					encoded |= 0x8000;
				}
				ClientUtils.writeInt32BE(target, offset, encoded);
				offset += 4;
				total += 4;
			}
			i++;
		}

		return total;
	}

	private int encodeWithLegacyMap(Vector keys, byte[] target, int offset) {

		// Each encoder result is staged here before copying, so one stroke must encode to at most
		// 24 bytes.
		byte[] scratch = new byte[24];

		int i = 0;
		int length = keys.size();
		int total = 0;

		while (i < length) {
			KeyStroke2 entry = (KeyStroke2) keys.get(i);

			int keyCode = KeyEventLookup.toVirtualKey(entry.keyCode, entry.location);

			int size;
			// Only 32769 is encoded as key-down; every other type goes through encodeKeyUp.
			if (entry.type == 32769) {
				size = keyMaps.encodeKeyDown(keyCode, 0, scratch);
			} else {
				size = keyMaps.encodeKeyUp(keyCode, 0, scratch);
			}

			System.arraycopy(scratch, 0, target, offset, size);
			offset += size;
			total += size;
			i++;
		}

		return total;
	}

	/**
	 * Appends one KeyCommand to packets for each macro that has keys. A baseTag of 0x80000000
	 * marks menu macros, and in that case the substitute keys are also refreshed and slots whose
	 * state is 0 are skipped.
	 */
	private void buildPackets(int baseTag, Vector hotkeys) {
		// After the two-byte header, this buffer holds at most 63 four-byte strokes (2 + 63 * 4 =
		// 254).
		byte[] buffer = new byte[256];
		int limit = hotkeys.size();
		int i;
		if (baseTag == -2147483648) {
			substituteAltCode = -1;
			substituteCtrlCode = -1;
		}
		for (i = 0; i < limit; i++) {
			Macro macro = (Macro) hotkeys.get(i);

			KeyStroke2 entry;
			int encodedIndex;
			int checksum;
			KeyCommand command;
			if (baseTag == -2147483648) {
				int virtualCode = -1;
				int location = -1;

				if (i == 7 || i == 6) {
					// A substitute slot keeps only its first key; the extra keys are removed from
					// the macro's stored list itself, not just left out of the packet.
					Vector stored = macro.getHotkeys();
					if (stored.size() > 1) {
						Object head = stored.get(0);
						stored.removeAllElements();
						stored.add(head);
					}
					// Disabled or empty substitute slots are skipped, so their code stays at the
					// -1 set above.
					if (macro.getState() == 0 || stored.size() == 0)
						continue;
					entry = (KeyStroke2) macro.getHotkeys().get(0);
					if (entry != null) {
						virtualCode = entry.keyCode;
						location = entry.location;
					}

					if (i == 7) {
						substituteAltCode = virtualCode;
						substituteAltLocation = location;
					}

					if (i == 6) {
						substituteCtrlCode = virtualCode;
						substituteCtrlLocation = location;
					}
				}

				if (macro.getState() == 0)
					continue;
			}

			// The payload starts at byte 2, after the header.
			encodedIndex = 2;

			int keyCount = macro.keys.size();
			if (keyCount <= 0)
				continue;
			for (int j = 0; j < keyCount; j++) {
				int keyCode = 0;
				entry = (KeyStroke2) macro.keys.get(j);

				int encoded = KeyCodeMapper.toDeviceCode(KeyEventLookup.toVirtualKey(entry.keyCode, entry.location));

				if (encoded < 0)
					continue;
				if (entry.type == 32770) {
					encoded |= 0x8000;
				}

				ClientUtils.writeInt32BE(buffer, encodedIndex, encoded);
				encodedIndex += 4;
			}

			checksum = 0;
			// For example, one key-up stroke encoded as 0x8010 gives payload 00 00 80 10, so the
			// length byte is 4 and the byte sum is 0x90.
			for (int j = 2; j < encodedIndex; j++) {
				checksum += buffer[j] & 0xFF;
			}

			// header: payload length, then the low byte of the payload's byte sum
			buffer[0] = (byte) (encodedIndex - 2);
			buffer[1] = (byte) checksum;

			command = new KeyCommand();
			command.data = new byte[encodedIndex];
			System.arraycopy(buffer, 0, command.data, 0, encodedIndex);
			// The list's marker bit is ORed with the slot index, so activate can route the packet
			// and recover the slot with tag & 0xFFFFFF; menu slot 3 becomes 0x80000003.
			command.tag = (baseTag | i);

			packets.add(command);
		}
	}

	/**
	 * Menu packets come first, then user packets; call this after editing either list so activate
	 * sees current positions.
	 */
	public void rebuildPackets() {
		packets.clear();

		buildPackets(-2147483648, hotkeys);
		buildPackets(1073741824, secondaryHotkeys);
	}

	/**
	 * index is a position in packets, not a slot number. An out-of-range index, a disabled manager
	 * or a null entry does nothing.
	 */
	public void activate(int index) {
		if ((index < 0) || (index >= packets.size()) || !enabled)
			return;
		KeyCommand command = (KeyCommand) packets.get(index);
		if(command==null) {
			return;
		}

		int tag = command.tag;
		// Menu tags post the slot number as a toolbar action. User tags replay that user macro
		// with playback code 100, which defers to the macro's playbackMode, using a new JPanel as
		// the component.
		if ((tag & 0x80000000) != 0) {
			dispatchAction(tag & 0xFFFFFF);
		} else if ((tag & 0x40000000) != 0) {
			runHotkeyAsync(new JPanel(), 100, tag & 0xFFFFFF);
		}
	}

	/**
	 * Runs the action later on the Swing event thread; without a session nothing is queued.
	 */
	private void dispatchAction(int code) {
		if (session == null)
			return;

		Runnable updateTask = new ActionDispatchTask(this, code);
		SwingUtilities.invokeLater(updateTask);
	}

	/**
	 * Compares key-down names as comma lists. Two lists overlap when one is a prefix of the other,
	 * or, with precise set, when one appears anywhere inside the other; an empty list never
	 * overlaps. For example, "A,B," and "A," overlap.
	 */
	boolean keysOverlap(Vector keysA, Vector keysB, boolean precise) {
		String textA = buildKeyText(keysA, ",", ",");
		String textB = buildKeyText(keysB, ",", ",");

		if (!textA.equals("") && !textB.equals("")) {
			if (textA.equals("F1"))
				textA = "F1,";
			if (textB.equals("F1"))
				textB = "F1,";
			int index = textA.indexOf(textB);
			if (index == 0) {
				return true;
			}
			index = textB.indexOf(textA);
			if (index == 0) {
				return true;
			}
			if (precise
					&& ((textA.indexOf(textB) > 0) || (textB.indexOf(textA) > 0))) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Skips the source macro by identity; the other macro's isEnabled decides whether the precise
	 * check applies.
	 */
	private boolean hasConflict(Vector macros, Macro source) {
		int size = macros.size();
		for (int i = 0; i < size; i++) {
			Macro target = (Macro) macros.get(i);
			if ((target != source)
					&& (keysOverlap(target.getHotkeys(), source.getHotkeys(),
							target.isEnabled()))) {
				return true;
			}
		}
		return false;
	}

	public boolean isConflicting(Macro macro) {
		boolean result = hasConflict(hotkeys, macro) || hasConflict(secondaryHotkeys, macro);

		return (result);
	}

	/**
	 * Identity skips the macro being named. The comparison is exact and case-sensitive, and every
	 * other macro's name must be non-null.
	 */
	public boolean hasDuplicateName(Vector macros, Macro macro, String name) {
		int size = macros.size();
		for (int i = 0; i < size; i++) {
			Macro target = (Macro) macros.get(i);
			if ((target != macro) && (target.name.equals(name))) {
				return true;
			}
		}
		return false;
	}

	public void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	/**
	 * Parses a big-endian macro count, then for each macro a name length, the name bytes, a stroke
	 * byte length and 4-byte strokes. Parsing stops at the first record that does not fit, keeping
	 * the macros already added.
	 */
	public void loadKeys(byte[] data, int offset, int length) {
		parsedHotkeys.clear();

		int cursor = 0;

		long bound = (long) offset + length;
		// Reading ends at offset + length, or at the array end when length is negative or runs
		// past it; the long sum keeps the addition from overflowing.
		int end = (length >= 0 && bound < data.length) ? (int) bound : data.length;
		if (offset < 0 || end - offset < 4)
			return;

		cursor = ClientUtils.readInt32BE(data, offset);
		offset += 4;
		for (int i = 0; i < cursor; i++) {
			if (end - offset < 4)
				break;
			Macro macro = new Macro();
			int nameLength = ClientUtils.readInt32BE(data, offset);
			offset += 4;
			if (nameLength < 0 || nameLength > end - offset)
				break;
			// Name bytes are decoded with the platform default charset.
			macro.name = new String(data, offset, nameLength);
			offset += nameLength;

			if (end - offset < 4)
				break;
			int totalLength = ClientUtils.readInt32BE(data, offset);
			offset += 4;
			// Stroke data above 512 bytes ends parsing. The length rounded up to whole words must
			// fit in what is left; for example, 6 rounds to 8 because two full words are read.
			if (totalLength > 512) {
				break;
			}
			if (totalLength > 0 && ((totalLength + 3) & ~3) > end - offset) {
				break;
			}

			int scanOffset = 0;
			while (scanOffset < totalLength) {
				KeyStroke2 entry = new KeyStroke2();
				int rawValue = ClientUtils.readInt32BE(data, offset);
				offset += 4;

				// Bit 0x8000 clear means key-down and set means key-up; the low 15 bits map back
				// to a key code and location.
				if ((rawValue & 0x8000) == 0)
					entry.type = 32769;
				else
					entry.type = 32770;
				rawValue &= 0x7FFF;
				entry.delay = 0;

				int[] parsed = KeyCodeMapper.toKeyCodeAndLocation(rawValue);
				entry.keyCode = parsed[0];
				entry.location = parsed[1];
				macro.macroKeys.add(entry);

				scanOffset += 4;
			}
			parsedHotkeys.add(macro);
		}
	}

	/**
	 * Uses the same flag as encodeKeys to pick between 4-byte words and encoder byte sequences,
	 * and appends the decoded strokes to keys.
	 */
	public static void decodeKeys(Vector keys, byte[] data, int offset,
			int length) {
		if (useLegacyKeys)
			decodeWithMapping(keys, data, offset, length);
		else
			decodeWithLegacyMap(keys, data, offset, length);
	}

	private static void decodeWithMapping(Vector keys, byte[] data,
			int offset, int length) {
		int index = offset;
		int limit = offset + length;

		while (index < limit) {
			int encoded = ClientUtils.readInt32BE(data, index);
			int preferred = encoded & 0x7FFF;

			int deviceCode = KeyCodeMapper.toVirtualKey(preferred);

			int deviceType = 32769;
			if ((encoded & 0x8000) != 0) {
				deviceType = 32770;
			}

			// Codes that do not map (-1) are skipped but still use up their 4 bytes.
			if (deviceCode != -1) {
				KeyEvent event = KeyEventLookup.toKeyEvent(labelCache, deviceCode);
				KeyStroke2 entry = new KeyStroke2();
				entry.keyCode = event.getKeyCode();
				entry.location = event.getKeyLocation();
				entry.type = deviceType;
				keys.add(entry);
			}
			index += 4;
		}
	}

	/**
	 * Overwritten by matchKeySequence for every binding it tries, so they describe a match only
	 * when it returns true.
	 */
	static int matchedCode;
	static int matchedLength;

	/**
	 * Returns true for the first binding whose bytes all equal data from offset within length; a
	 * binding longer than length fails, and an empty binding never matches. When two bindings
	 * match, map iteration order decides which one wins.
	 */
	static boolean matchKeySequence(Map bindings, byte[] data,
			int offset, int length) {

		boolean match = false;
		for (Map.Entry entry : (Set<Map.Entry>)bindings.entrySet()) {
			int keyCode = (Integer) entry.getKey();
			byte[] binding = (byte[]) (byte[]) entry.getValue();
			matchedCode = keyCode;
			int bindingLength = binding.length;
			matchedLength = bindingLength;
			for (int index = 0; index < binding.length; index++) {
				if (index < length && binding[index] == data[offset + index]) {
					match = true;
				} else {
					match = false;
					break;
				}
			}
			if (match)
				break;
		}
		return match;
	}

	/**
	 * At each position, key-down bindings are tried first, then key-up; a byte that matches
	 * neither is skipped by itself.
	 */
	private static void decodeWithLegacyMap(Vector keys, byte[] data, int offset, int length) {
		HashMap keyDownMap = CommandEncoder.keyDownCodes;
		HashMap keyUpMap = CommandEncoder.keyUpCodes;

		int index = offset;
		int limit = offset + length;
		while (index < limit) {

			boolean foundKeyDown = matchKeySequence(keyDownMap, data, index, limit - index);
			int deviceType = 32769;

			if (!foundKeyDown) {
				foundKeyDown = matchKeySequence(keyUpMap, data, index, limit - index);
				deviceType = 32770;
			}

			if (!foundKeyDown) {
				index++;
				continue;
			}

			KeyEvent event = KeyEventLookup.toKeyEvent(labelCache, matchedCode);
			// Advances past the matched binding's bytes.
			index += matchedLength;

			KeyStroke2 entry = new KeyStroke2();
			entry.keyCode = event.getKeyCode();
			entry.location = event.getKeyLocation();
			entry.type = deviceType;
			keys.add(entry);
		}
	}
}
