package com.jalvoro.javaclient;

import java.util.Vector;

public class KeySequenceMatcher {
	final int[] ignoredKeys = { 144, 145, 20, 154, 17, 16, 18 };
	private static KeySequenceMatcher instance = new KeySequenceMatcher();
	Vector sequences = new Vector();
	Object owner;

	public static KeySequenceMatcher getInstance() {
		return instance;
	}

	public void setOwner(Object owner) {
		this.owner = owner;
	}

	public boolean matchKey(int modifier, int key) {
		boolean sequenceMatched = false;
		int matchedSequenceCount = 0;
		int state = 0;

		if (modifier == 0) {
			modifier = 401;
		} else if (modifier == 1) {
			modifier = 402;
		}

		matchedSequenceCount = sequences.size();

		for (int i = 0; i < matchedSequenceCount; i++) {
			FrameState ent = (FrameState) sequences.get(i);

			if (ent.height > 0 && System.currentTimeMillis() - ent.timestamp > 2000L) {
				ent.height = 0;
				ent.timestamp = System.currentTimeMillis();
				ent.dirty = false;
			}

			// map extended modifier codes to shift/ctrl/alt
			if (key == 18186) { key = 16; }
			if (key == 18188) { key = 17; }
			if (key == 18187) { key = 18; }

			// match normal
			if (ent.rowOffsets[ent.height] == key) {
				ent.timestamp = System.currentTimeMillis();
				state = 1;

				if (ent.dirty) { // finished before
					sequenceMatched = true;
					break;
				}

				if (ent.rowLengths[ent.height] == modifier) { // advance when the event type matches
					ent.height++;
				}
			}

			// matched completely
			if (ent.height == ent.width - 1) {
				ent.height = 0;
				ent.dirty = true;
				sequenceMatched = true;
			}

			// jump out earlier
			if (sequenceMatched) {
				break;
			}
		}

		// key belongs to no sequence: reset the ones not expecting it
		if (!sequenceMatched && state == 0) {
			for (int i = 0; i < matchedSequenceCount; i++) {
				FrameState ent = (FrameState) sequences.get(i);
				if (ent.rowOffsets[ent.height] != key) {
					ent.height = 0;
					ent.timestamp = 0;
					ent.dirty = false;
				}
			}
		}

		return sequenceMatched;
	}
}
