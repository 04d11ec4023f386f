package com.lantator.util;

/**
 *	Collection of functions to convert String objects and byte data array into Base64-encoded
 *	character array data and vice versa.
 */
public class BASE64 {

	/**
	 *	This table is used with strict BASE64 encoding.
	 */
	private static char[] encodeTable = new char[64];
	static {
		int i = 0;
		for (char c = 'A'; c <= 'Z'; c++) {
			encodeTable[i++] = c;
		}
		for (char c = 'a'; c <= 'z'; c++) {
			encodeTable[i++] = c;
		}
		for (char c = '0'; c <= '9'; c++) {
			encodeTable[i++] = c;
		}
		encodeTable[i++] = '+';
		encodeTable[i]   = '/';
	}
	
	/**
	 *	The following table can be used for fast conversion from a character into a BASE64 dual bit
	 *	number or vice versa. The index gets automatically converted into a char data value when
	 *	used for indexing a Java array.
	 */
	private static byte[] decodeTable = new byte[128];
	static {
		// -1 marks characters outside the alphabet. The table covers only the 128 ASCII codes,
		// which is why decode rejects anything above 127.
		for (int i = 0; i < decodeTable.length; i++) {
			decodeTable[i] = -1;
		}		
		for (int i = 0; i < 64; i++) {
			decodeTable[encodeTable[i]] = (byte)i;
		}
	}

	public static String encode(String value) {
		// getBytes() here and new String() in decodeString use the platform default charset.
		return new String(encode(value.getBytes()));
	}

	public static char[] encode(byte[] arr) {
		return encode(arr, arr.length);
	}

	/*
	 *	This method encodes up to length elements of the given array as Base64.
	 *
	 *	@return character array representing the Base64 encoded data
	 */
	public static char[] encode(byte[] arr, int length) {
		// Count of significant output characters; positions at or beyond it become '='. For
		// example, length 4 gives (16+2)/3 = 6, so 8 characters end in "==".
		int iLast = ((length << 2) + 2) / 3;
		// Rounds up to whole groups of four characters. For example, length 4 gives 2 groups,
		// which is 8 characters.
		int length2 = (length + 2) / 3 << 2;
		char[] buffer = new char[length2];
		int counter = 0;
		int pos = 0;

		while (counter < length) {
			// Masking with 0xff makes negative bytes shift as unsigned values.
			int dualBitValue1 = arr[counter++] & 0xff;
			int dualBitValue2;
			if (counter < length) {
				dualBitValue2 = arr[counter++] & 0xff;
			} else {
				// Missing input bytes count as zero bits; the characters they feed are then
				// replaced by '='.
				dualBitValue2 = 0;
			}
			int dualBitValue3;
			if (counter < length) {
				dualBitValue3 = arr[counter++] & 0xff;
			} else {
				dualBitValue3 = 0;
			}

			// convert three bytes (24 bits) into four BASE64 encoded values:
			int q1 = dualBitValue1 >>> 2;
			int q2 = ((dualBitValue1 & 0x3) << 4) | (dualBitValue2 >>> 4);
			int q3 = ((dualBitValue2 & 0xf) << 2) | (dualBitValue3 >>> 6);
			int q4 = dualBitValue3 & 0x3f;

			buffer[pos++] = encodeTable[q1];
			buffer[pos++] = encodeTable[q2];
			// Compares pos before it is incremented, so only the tail of the last group gets
			// padded.
			buffer[pos]   = pos < iLast ? encodeTable[q3] : '=';
			pos++;
			buffer[pos]   = pos < iLast ? encodeTable[q4] : '=';
			pos++;
		}
		return buffer;
	}

	public static String decodeString(String value) {
		return new String(decode(value));
	}

	public static byte[] decode(String value) {
		return decode(value.toCharArray());
	}

	/**
	 *	Decodes the given array of BASE64 encoded data into a byte array and returns that array.
	 *	@param	arr	array with BASE64 encoded data (String values could be converted to char[]
	 *					using the toCharArray() method)
	 *	@return byte array with binary data
	 */
	public static byte[] decode(char[] arr) {
		int length = arr.length;
		// Checked before stripping '=', so unpadded input is rejected.
		if ((length % 4) != 0) {
			throw new IllegalArgumentException (
				"Length of Base64 encoded input string is not a multiple of 4.");
		}
		while (length > 0 && arr[length - 1] == '=') {
			length--;
		}
		// For example, "QUI=" leaves 3 characters, giving 3*3/4 = 2 bytes.
		int len = (length * 3) / 4;
		byte[] out = new byte[len];
		int index = 0;

		int i = 0;
		while (i < length) {
			char ch1 = arr[i++];
			char ch2 = arr[i++];
			// A missing padded character stands in as 'A', which decodes to zero bits.
			char ch3 = 'A';
			if (i < length) {
				ch3 = arr[i++];
			}
			char ch4 = 'A';
			if (i < length) {
				ch4 = arr[i++];
			}

			// Must run before the table lookups, because decodeTable has only 128 entries.
			if (ch1 > 127 || ch2 > 127 || ch3 > 127 || ch4 > 127) {
				throw new IllegalArgumentException (
					"Illegal character in Base64 encoded data.");
			}

			byte value1 = decodeTable[ch1];
			byte value2 = decodeTable[ch2];
			byte value3 = decodeTable[ch3];
			byte value4 = decodeTable[ch4];

			if (value1 < 0 || value2 < 0 || value3 < 0 || value4 < 0) {
				throw new IllegalArgumentException (
					"Illegal character in Base64 encoded data.");
			}

			// now that we have four sets of six bits -> revert them back into three bytes:
			int b1 = (value1 << 2) | (value2 >>> 4);
			int b2 = ((value2 & 0xf) << 4) | (value3 >>> 2);
			int b3 = ((value3 & 0x3) << 6) | value4;

			out[index++] = (byte)b1;
			// These guards drop the bytes that exist only because of padding.
			if (index < len) {
				out[index++] = (byte)b2;
			}
			if (index < len) {
				out[index++] = (byte)b3;
			}
		}
		return out;
	}
}
