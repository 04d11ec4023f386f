package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import com.lantator.bluray.benchmark.Profile;

/**
 * The xlet measures the player or reuses its saved benchmark, matches the profiles of
 * /config/profiles.xml and applies their settings.
 */
public class PlayerProfileTest {

	static File saved = new File("target/storage/ada/7fff0001/4000/benchmark.dat");

	@Test
	public void savedBenchmarkIsMatchedWithTheProfiles() throws Exception {
		// Saves a benchmark profile where the xlet looks for its saved benchmark, starts the xlet
		// and checks the player name and settings taken from the matching profile. The file is
		// written before start because the xlet reads it while starting.
		System.setProperty("java.vendor", "test vendor");
		Profile p = new Profile();
		p.settings.put("rendering", "medium");
		p.settings.put("processing", "low");
		saved.getParentFile().mkdirs();
		p.save(new FileOutputStream(saved));

		TestXlet xlet = TestXlet.start("keys");
		assertEquals("Medium renderer", xlet.var("$playerName"));
		assertTrue(xlet.workaround());
		assertEquals(20, xlet.sleep());
		assertEquals("high", xlet.var("$profile"));
		xlet.destroyXlet(true);
	}
}
