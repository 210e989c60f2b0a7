/*
 * Accumulates incoming bytes and cuts them into frames, each a 4-byte length read by
 * AppUtils.readIntBE followed by that many payload bytes; each complete frame is copied out and
 * handed to dispatch, and the remaining bytes move to the front. A negative length discards
 * everything buffered.
 */
package com.jalvoro.javaclient;

import java.util.Arrays;

public class MessageBuffer {

	byte[] buffer = new byte[4096];

	int length = 0;

	Object owner;

	MessageBuffer(Object owner) {
		this.owner = owner;
	}

	void ensureCapacity(int cap) {
		if (this.length + cap > buffer.length) {
			byte[] nb = new byte[this.length + cap + 1024];
			System.arraycopy(this.buffer, 0, nb, 0, this.length);
			this.buffer = nb;
		}
	}

	void append(byte[] ba, int len) {
		ensureCapacity(len);
		System.arraycopy(ba, 0, this.buffer, this.length, len);
		this.length += len;
		do {
			if (this.length < 4)
				break; /* quit loop */

			// each message starts with a 4-byte length
			int n = 0;
			int currLen = AppUtils.readIntBE(buffer, n);
			n += 4;
			if (currLen < 0) {
				// malformed length prefix: drop the buffered data
				this.length = 0;
				break; /* quit loop */
			}
			// Example: 10 buffered bytes with prefix 6 form a whole frame; prefix 7 waits for more
			// data.
			if (currLen > this.length - 4)
				break; /* quit loop */

			int currPos = n + currLen;
			this.length -= currPos;
			dispatch(Arrays.copyOfRange(this.buffer, n, currPos), currLen);

			System.arraycopy(buffer, currPos, buffer, 0, this.length);
		} while (true);
	}

	private void dispatch(byte[] ba, int len) {
		switch (AppUtils.readUnsignedShortBE(ba, 0)) {
		default:
		}
	}

}
