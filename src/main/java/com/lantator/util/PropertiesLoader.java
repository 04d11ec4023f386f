package com.lantator.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Helper class which reads properties objects encoded as UTF-8.
 */
public class PropertiesLoader {

	public static Properties loadProperties(InputStream stream) throws Exception {
		return loadProperties(stream, "UTF-8");
	}

	public static Properties loadProperties(InputStream stream, String encoding) throws Exception {
		StringBuffer buffer = new StringBuffer();
		InputStreamReader reader = new InputStreamReader(stream, encoding);
		int counter;
		while ((counter = reader.read()) >= 0) {
			char c;
			if ((c = (char)counter) <= 126) {
				buffer.append(c);
			} else {
				buffer.append('\\');
				buffer.append('u');
				buffer.append(hexDigit(c, 12));
				buffer.append(hexDigit(c, 8));
				buffer.append(hexDigit(c, 4));
				buffer.append(hexDigit(c, 0));
			}
		}
		// Every character is ASCII at this point, so the ISO-8859-1 conversion loses nothing.
		byte[] data = buffer.toString().getBytes("ISO-8859-1");
		ByteArrayInputStream bs = new ByteArrayInputStream(data);
		Properties properties = new Properties();
		properties.load(bs);
		return properties;
	}

	private static char hexDigit(char c, int displ) {
		// Extracts the 4-bit digit at bit position displ; the callers use 12, 8, 4 and 0 for the
		// four hex digits.
		int value = (c >> displ) & 0xF;
		if (value <= 9) {
			// 48 is '0', and 65 - 10 maps 10 to 'A'.
			return (char)(value + 48);
		} else {
			return (char)(value + 65 - 10);
		}
	}
}
