package com.lantator.util;

import com.lantator.bluray.gui.SComponent;

import java.util.ArrayList;
import java.util.List;

import org.bluray.system.RegisterAccess;

/**
 * String helpers for tokens, navigation values, disc ids, timecodes, playlist ids and the
 * three-letter language codes the player keeps in its registers.
 */
public class StringUtil {

	/**
	 * Splits s at every occurrence of the delimiter string. Empty tokens are kept, so ".a.b"
	 * gives "", "a" and "b".
	 */
	public static List tokenize(String s, String delim) {
		List result = new ArrayList();
		if (s == null) {
			return result;
		}
		// A null or empty delimiter gives the whole string as one token.
		if (delim == null || delim.length() == 0) {
			result.add(s);
			return result;
		}
		int start = 0;
		int pos;
		// Each search starts after the delimiter just found. "a..b" gives "a", "" and "b". An
		// empty string or a trailing delimiter gives a final "".
		while ((pos = s.indexOf(delim, start)) >= 0) {
			result.add(s.substring(start, pos));
			start = pos + delim.length();
		}
		result.add(s.substring(start));
		return result;
	}

	/**
	 * Same as tokenize, as an array.
	 */
	public static String[] aTokenize(String s, String delim) {
		List tokens = tokenize(s, delim);
		return (String[])tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * A navigation value counts only if it is non-null, non-empty and not the placeholder "-No
	 * Navigation-".
	 */
	public static boolean isValidNavigationValue(String value) {
		return value != null && value.length() > 0 && !value.equals("-No Navigation-");
	}

	/**
	 * True if any of the four navigation properties of the component holds a valid value.
	 */
	public static boolean hasComponentNavigation(SComponent component) {
		return isValidNavigationValue(component.getProperty("nexttop"))
			|| isValidNavigationValue(component.getProperty("nextbottom"))
			|| isValidNavigationValue(component.getProperty("nextleft"))
			|| isValidNavigationValue(component.getProperty("nextright"));
	}

	/**
	 * Strips leading '0' characters. An id made of zeroes only gives "0"; null stays null.
	 */
	public static String cutLeadingZeroes(String s) {
		if (s == null) {
			return null;
		}
		int i = 0;
		// Stops before the last character, so "000" gives "0" and "0042" gives "42". An empty
		// string stays empty.
		while (i < s.length() - 1 && s.charAt(i) == '0') {
			i++;
		}
		return s.substring(i);
	}

	/**
	 * Converts an SMPTE timecode "hh:mm:ss:ff" to nanoseconds, the frames counted with the
	 * given frame rate. Returns -1 if the timecode is malformed or the frame rate is not
	 * positive.
	 */
	public static long convertSMPTEtoNanoseconds(String timecode, float frameRate) {
		if (timecode == null || frameRate <= 0) {
			return -1;
		}
		String[] parts = aTokenize(timecode.trim(), ":");
		if (parts.length != 4) {
			return -1;
		}
		try {
			long hours = Long.parseLong(parts[0]);
			long minutes = Long.parseLong(parts[1]);
			long seconds = Long.parseLong(parts[2]);
			long frames = Long.parseLong(parts[3]);
			// Frames must be below the rate rounded up, so at 29.97 they run from 0 to 29. Hours
			// have no upper limit.
			if (hours < 0 || minutes < 0 || minutes > 59 || seconds < 0 || seconds > 59 || frames < 0 || frames >= Math.ceil(frameRate)) {
				return -1;
			}
			long wholeSeconds = (hours * 60 + minutes) * 60 + seconds;
			// "00:01:02:12" at 25 fps gives 62 s plus 12/25 s, which is 62,480,000,000 ns.
			return wholeSeconds * 1000000000L + (long)(frames * 1000000000.0 / frameRate);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Reads a three-letter language code packed into the low 24 bits of a GPR.
	 */
	public static String getLanguageFromGPR(RegisterAccess registers, int gpr) {
		int value = registers.getGPR(gpr);
		// Only the low 24 bits count, high byte first.
		return getISO646String(new byte[] {(byte)(value >> 16), (byte)(value >> 8), (byte)value});
	}

	/**
	 * Packs a three-letter language code into a GPR, first letter in the highest byte, and
	 * returns the stored value.
	 *
	 * @throws IllegalArgumentException if the code has not three ISO 646 letters.
	 */
	public static int setLanguageIntoGPR(RegisterAccess registers, int gpr, String language) {
		if (language == null || language.length() != 3) {
			throw new IllegalArgumentException("A language code has three letters: " + language);
		}
		int value = 0;
		for (int i = 0; i < 3; i++) {
			char c = language.charAt(i);
			if (c < 0x20 || c > 0x7E) {
				throw new IllegalArgumentException("Not an ISO 646 character: " + c);
			}
			// "eng" gives 0x656E67.
			value = (value << 8) | c;
		}
		registers.setGPR(gpr, value);
		return value;
	}

	/**
	 * Decodes ISO 646 bytes, such as the three bytes of a language PSR, to a String.
	 */
	public static String getISO646String(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking drops the high bit, so every character is between 0 and 127.
			sb.append((char)(bytes[i] & 0x7F));
		}
		return sb.toString();
	}

	/**
	 * Pads a playlist number on the left with zeroes to five digits, as the playlist files are
	 * named.
	 */
	public static String getValidPlaylistID(String id) {
		// "1" gives "00001". Ids of five or more digits stay unchanged.
		StringBuffer sb = new StringBuffer(id);
		while (sb.length() < 5) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}
}
