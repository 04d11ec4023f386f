/*
 * Computes the CRC-32 checksum of a file's whole contents by reading it in 1024-byte blocks and
 * feeding each block to one CRC32 accumulator.
 */
package com.lantator.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class FileUtil {

	public static long getCRC(File file) throws IOException {
		byte[] buffer = new byte[1024];
		CRC32 crc = new CRC32();
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
		int counter;
		while ((counter = in.read(buffer)) >= 0) {
			crc.update(buffer, 0, counter);
		}
		in.close();
		return crc.getValue();
	}
}
