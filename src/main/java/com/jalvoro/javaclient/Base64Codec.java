package com.jalvoro.javaclient;

public class Base64Codec {

	// This array is a lookup table that translates 6-bit positive integer
	// index values into their "Base64 Alphabet" equivalents.
	// Note that only 64 characters are used
	private static char[] alphabet = new char[64];
	private static byte[] decodeTable;

	static {
		int i = 0;
		for (char ch = 'A'; ch <= 'Z'; ch++) {
			alphabet[i++] = ch;
		}
		for (char ch = 'a'; ch <= 'z'; ch++) {
			alphabet[i++] = ch;
		}
		for (char ch = '0'; ch <= '9'; ch++) {
			alphabet[i++] = ch;
		}
		alphabet[i++] = '+';
		alphabet[i++] = '/';

		//okay for all ascii chars
		decodeTable = new byte[128];
		// -1 marks every ASCII code outside the alphabet. decode rejects any character that maps
		// to it.
		for (int j = 0; j < decodeTable.length; j++)
			decodeTable[j] = -1;

		for (int j = 0; j < 64; j++)
			decodeTable[alphabet[j]] = (byte) j;
	}

	/**
	 * Encodes the first iLen bytes of the specified byte array into Base64
	 * characters.
	 */
	public static char[] encode(byte[] in, int iLen) {
		// Unpadded data length, rounded up. For iLen = 4 this gives 6, while out holds 8, so the
		// last two positions become '='.
		int oDataLen = (iLen * 4 + 2) / 3; // output length without padding
		char[] out = new char[((iLen + 2) / 3) * 4]; // output is a multiple of
														// 4 characters.
		int ip = 0;
		int op = 0;
		while (ip < iLen) {
			// The mask stops negative bytes from sign-extending into the high bits of the 6-bit
			// groups.
			int i0 = in[ip++] & 0xff;
			int i1 = ip < iLen ? in[ip++] & 0xff : 0;
			int i2 = ip < iLen ? in[ip++] & 0xff : 0;
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3F;
			out[op++] = alphabet[o0];
			out[op++] = alphabet[o1];
			// Positions at or past oDataLen are padding. They came from the zero fill-in bytes, so
			// they are written as '='.
			out[op] = op < oDataLen ? alphabet[o2] : '=';
			op++;
			out[op] = op < oDataLen ? alphabet[o3] : '=';
			op++;
		}
		return out;
	}

	/**
	 * Decodes Base64 data. No blanks or line breaks are allowed within the
	 * Base64 encoded data.
	 * 
	 * @param s
	 *            the string containing the Base64 encoded data
	 * @return An array containing the decoded data bytes.
	 * @throws IllegalArgumentException
	 *             if the input is not valid Base64 encoded data.
	 */
	public static byte[] decode(String s) {

		return decode(s.toCharArray());
	}

	/**
	 * Decodes Base64 data. No blanks or line breaks are allowed within the
	 * Base64 encoded data.
	 * 
	 * @param in
	 *            the characters containing the Base64 encoded data
	 * @return An array containing the decoded data bytes.
	 * @throws IllegalArgumentException
	 *             if the input is not valid Base64 encoded data.
	 */
	public static byte[] decode(char[] in) {
		int iLen = in.length;
		if (iLen % 4 != 0) {
			throw new IllegalArgumentException(
					"Length of Base64 encoded input string is not a multiple of 4.");
		}
		// Trailing '=' are stripped first, so oLen counts only real data characters.
		while (iLen > 0 && in[iLen - 1] == '=') {
			iLen--;
		}
		// For "TWE=", iLen is 3 after stripping, so oLen is 9 / 4 = 2 bytes.
		int oLen = (iLen * 3) / 4;
		byte[] out = new byte[oLen];
		int ip = 0;
		int op = 0;
		while (ip < iLen) {
			char chars0 = in[ip++];
			char chars1 = in[ip++];
			// Characters removed as padding are replaced with 'A' (value 0). The bytes they would
			// produce are dropped by the oLen checks below.
			char chars2 = ip < iLen ? in[ip++] : 'A';
			char chars3 = ip < iLen ? in[ip++] : 'A';

			// This check must come before indexing, because decodeTable only covers codes 0..127.
			if (chars0 > 127 || chars1 > 127 || chars2 > 127 || chars3 > 127)
				throw new IllegalArgumentException(
						"Illegal character in Base64 encoded data.");

			byte b0 = decodeTable[chars0];
			byte b1 = decodeTable[chars1];
			byte b2 = decodeTable[chars2];
			byte b3 = decodeTable[chars3];

			if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
				throw new IllegalArgumentException(
						"Illegal character in Base64 encoded data.");

			int o0 = (b0 << 2) | (b1 >>> 4);
			int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);

			int o2 = ((b2 & 3) << 6) | b3;

			out[op++] = (byte) o0;
			// In the last group, only as many bytes as oLen allows are written.
			if (op < oLen)
				out[op++] = (byte) o1;
			if (op < oLen)
				out[op++] = (byte) o2;
		}
		return out;
	}
}
