/*
 * Encodes bytes into Base64 text over its own 64-character alphabet and decodes such text back, so
 * its output matches only this class and not standard Base64 decoders. Each three input bytes
 * become four 6-bit characters, with '=' padding.
 */
package cn.zaldalio.hezhen.util;

public class Base64Codec {

	// Custom Base64 alphabet
	private final static char[] ALPHABET = "QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm0123456789+/"
			.toCharArray();

	/**
	 * Inverse of ALPHABET, indexed by character code; characters not in the alphabet, including
	 * '=', read as 0.
	 */
	private static int[] decodeTable = new int[128];
	static {
		for (int i = 0; i < ALPHABET.length; i++) {
			decodeTable[ALPHABET[i]] = i;
		}
	}

	public static String encodeBase64(final byte[] input) {
		final int iLen = input.length;
		// Rounds up to whole groups: 5 bytes give (5+2)/3*4 = 8 characters.
		final int oDataLen = (iLen + 2) / 3 * 4;
		final char[] out = new char[oDataLen];
		int ip = 0;
		int op = 0;

		while (ip < iLen) {
			final int i0 = input[ip++];
			int i1 = 0;
			int i2 = 0;
			if (ip < iLen) {
				i1 = input[ip++];
				if (ip < iLen) {
					i2 = input[ip++];
				}
			}
			final int o0 = i0 >> 2 & 0x3f;
			final int o1 = (i0 << 4 | ((i1 & 0xff) >> 4)) & 0x3f;
			final int o2 = (i1 << 2 | ((i2 & 0xff) >> 6)) & 0x3f;
			final int o3 = i2 & 0x3f;
			out[op++] = ALPHABET[o0];
			out[op++] = ALPHABET[o1];
			out[op++] = ALPHABET[o2];
			out[op++] = ALPHABET[o3];
		}

		// Case 1 falls through, so one leftover byte ends in two '=' and two leftover bytes end in
		// one.
		switch (iLen % 3) {
		case 1:
			out[--op] = '=';
		case 2:
			out[--op] = '=';
		}

		return new String(out);
	}

	public static byte[] decodeBase64(final String str) {
		// get bytes from encoded string
		int i;
		int paddingLeft = 0;
		if (str.endsWith("==")) {
			paddingLeft = 2;
		} else if (str.endsWith("=")) {
			paddingLeft = 1;
		}
		// Padding is dropped from the byte count: 8 characters ending in one '=' give 8*3/4-1 = 5
		// bytes.
		final byte[] ret = new byte[str.length() * 3 / 4 - paddingLeft];
		int j = 0;

		for (i = 0; i < str.length(); i = i + 4) {
			int b;
			final int c1 = decodeTable[str.charAt(i)];
			final int c2 = decodeTable[str.charAt(i + 1)];
			b = c1 << 2 | c2 >> 4;
			ret[j] = (byte) (b & 0xff);
			j++;
			if (j >= ret.length) {
				break;
			}

			final int c3 = decodeTable[str.charAt(i + 2)];
			b = (c2 << 4) | (c3 >> 2);
			ret[j] = (byte) (b & 0xff);
			j++;
			if (j >= ret.length) {
				break;
			}

			final int c4 = decodeTable[str.charAt(i + 3)];
			b = (c3 << 6) | c4;
			ret[j] = (byte) (b & 0xff);
			j++;
		}
		return ret;
	}
}
