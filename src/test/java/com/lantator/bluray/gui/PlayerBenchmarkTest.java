package com.lantator.bluray.gui;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;

import com.lantator.bluray.ProfileInformation;
import com.lantator.bluray.benchmark.Profile;

/**
 * An expired benchmark is measured again and saved; without a matching profile the player is
 * named by its rendering result.
 */
public class PlayerBenchmarkTest {

	@Test
	public void expiredBenchmarkIsMeasuredAgain() throws Exception {
		File saved = new File("target/storage/ada/7fff0001/4000/benchmark.dat");
		saved.getParentFile().mkdirs();
		System.setProperty("java.vendor", "another vendor");
		byte[] old = {Profile.VERSION, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0};
		FileOutputStream out = new FileOutputStream(saved);
		out.write(old);
		out.close();
		TestXlet xlet = TestXlet.start("keys");
		// No profile matches, so the player is named after one of the rendering profiles.
		assertTrue(xlet.var("$playerName"), Arrays.asList(ProfileInformation.PROFILE_NAMES).contains(xlet.var("$playerName")));
		// Measured again, the benchmark is written back, longer than the 13 bytes planted.
		assertTrue(saved.length() > old.length);
		xlet.destroyXlet(true);
	}
}
