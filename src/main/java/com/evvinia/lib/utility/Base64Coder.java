package com.evvinia.lib.utility;

// Base64 coder that's kind of efficient: ENCODE & DECODE
public class Base64Coder {


	// Mapping table from 6-bit nibbles to Base64 characters.
	private static final char[] alphabet = new char[64];

	// Mapping table from Base64 characters to 6-bit nibbles.
	private static final byte[] decodeTable = new byte[128];

	static {
		// The returned value is not used.
		System.getProperty("line.separator");

		int i = 'A'; 
		int j = 0;
		while (i <= 'Z') { 
			// chars (int) 65... 90
			alphabet[j++] = (char) i++;
		}
		i = 'a';
		while (i <= 'z') { 
			// chars (int) 97 ... 122
			
			alphabet[j++] = (char) i++;
		}
		i = '0';
		while (i <= '9') { 
			// chars (int) 48 .. 57
			alphabet[j++] = (char) i++; 
		}
		// indices 62 and 63
		alphabet[j++] = '+';
		alphabet[j++] = '/';

		// Every slot starts at -1, so any ASCII character outside the 64-character alphabet fails
		// the check below.
		for (i = 0; i < decodeTable.length; i++) { decodeTable[i] = -1; }
		for (i = 0; i < 64; i++) {
			// index alphabet 0.... 63
			decodeTable[alphabet[i]] = (byte) i;
		}

	}

	/**
	 * Decodes a string from Base64 format.
	 * 
	 * @param s a Base64 String to be decoded.
	 * @return A byte array containing the decoded data.
	 * @throws IllegalArgumentException
	 *             if the input is not valid Base64 encoded data.
	 */
	public static byte[] decodeString(String s) {
		// Spaces are turned back into '+', as happens when a Base64 value has passed through form
		// URL decoding.
		return decode(s.replace(' ', '+').toCharArray());
	}

	/**
	 * Decodes a byte array from Base64 format.
	 * 
	 * @param chars the Base64 data to be decoded
	 * @return a array containing the decoded data bytes
	 * @throws IllegalArgumentException if the input is not valid Base64 encoded data.
	 */
	public static byte[] decode(char[] chars) {
		return decodeRange(chars, 0, chars.length);
	}

	/**
	 * Decodes a byte array from Base64 format. No blanks or line breaks are allowed within the
	 * Base64 encoded data.
	 * 
	 * @param buff a character array containing the Base64 encoded data
	 * @param off index of first character to process
	 * @param len number of characters to process
	 * @return a byte array containing the decoded data bytes
	 * @throws IllegalArgumentException if the input is not valid Base64 encoded data.
	 */
	public static byte[] decodeRange(char[] buff, int off, int len) {
		// offset + length must not be greater than buff.length
		if (len % 4 != 0) {
			// Input without '=' padding is rejected unless its length is already a multiple of 4.
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
		}
		// Trailing '=' characters are dropped, so len counts data characters only. For "QQ==", len
		// goes from 4 to 2.
		while (len > 0 && buff[off + len - 1] == '=') {
			len--;
		}
		// Output size from the data characters only: 2 chars give 1 byte, 3 give 2, and 4 give 3.
		final int olen = len * 3 / 4;
		final byte[] out = new byte[olen];
		int opos = 0;

		final int stop = off + len;
		int iter = off;
		while (iter < off + len) {
			// missing trailing characters are padded with 'A'
			final char c0 = buff[iter++];
			final char c1 = buff[iter++];
			// 'A' decodes to 0, so the filler adds no bits to the bytes that are kept.
			final char c2 = iter < stop ? buff[iter++] : 'A';
			final char c3 = iter < stop ? buff[iter++] : 'A';

			// Characters above 127 would index past the 128-entry decode table.
			if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			final byte b0 = decodeTable[c0]; // -1 marks characters outside the alphabet
			final byte b1 = decodeTable[c1];
			final byte b2 = decodeTable[c2];
			final byte b3 = decodeTable[c3];
			if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}
			// The four 6-bit values are rejoined into 24 bits and split into three bytes.
			final int o0 = b0 << 2 | b1 >>> 4;
			final int o1 = (b1 & 0xf) << 4 | b2 >>> 2;
			final int o2 = (b2 & 3) << 6 | b3;
			out[opos++] = (byte) o0;  // cast to byte only gets the low order bits -- overflow ignored
			// A short final group writes only 1 or 2 bytes, so the output is never overrun.
			if (opos < olen) {
				out[opos++] = (byte) o1;
			}
			if (opos < olen) {
				out[opos++] = (byte) o2;
			}
		}
		return out;
	}

	/**
	 * Encodes a byte array into Base64 format. No blanks or line breaks are inserted in the output.
	 * 
	 * @param in an array containing the data bytes to be encoded.
	 * @return A character array with the Base64 encoded data.
	 */
	public static char[] encode(byte[] in) {
		return encodeRange(in, 0, in.length);
	}

	/**
	 * Encodes a byte array into Base64 format. No blanks or line breaks are inserted in the output.
	 * 
	 * @param buff an array containing the data bytes to be encoded.
	 * @param off index of first byte to process
	 * @param len number of bytes to process
	 * @return A character array with the Base64 encoded data.
	 */
	public static char[] encodeRange(byte[] buff, int off, int len) {
		// off + len must not be larger than buff.length

		final int olen = (len * 4 + 2) / 3; // Output length without padding
		// Padded size. For len 1 this is 4 chars while olen is 2, so the last two become '='.
		final char[] out = new char[(len + 2) / 3 * 4];

		final int stop = off + len;
		int iter = off;
		int opos = 0;
		while (iter < off + len) {
			// the 0xff mask treats the bytes as unsigned
			final int i0 = buff[iter++] & 0xff;
			final int i1 = iter < stop ? (buff[iter++] & 0xff) : 0;
			final int i2 = iter < stop ? (buff[iter++] & 0xff) : 0;

			// split the three bytes into four 6-bit groups
			final int o0 = i0 >>> 2;
			final int o1 = (i0 & 3) << 4 | i1 >>> 4;
			final int o2 = (i1 & 0xf) << 2 | i2 >>> 6;
			final int o3 = i2 & 0x3f;

			out[opos++] = alphabet[o0];
			out[opos++] = alphabet[o1];
			// Once opos reaches olen, the rest of the group is padding.
			if (opos < olen) {
				out[opos++] = alphabet[o2];
			} else {
				out[opos++] = '=';
			}
			if (opos < olen) {
				out[opos++] = alphabet[o3];
			} else {
				out[opos++] = '=';
			}
		}
		return out;
	}

	/**
	 * Encodes a string into Base64 format. No blanks or line breaks are inserted.
	 * 
	 * @param s a String to be encoded.
	 * @return A String with the Base64 encoded data.
	 */
	public static String encodeString(String s) {
		// getBytes() uses the platform default charset, so decoding must assume the same charset.
		return new String(encode(s.getBytes()));
	}

	// Names other callers use for the members above.
	public static byte[] decode(String s) { return decodeString(s); }
	public static char[] encode(byte[] buff, int off, int len) { return encodeRange(buff, off, len); }
}
