/*
 * Tests how a Profile is read back from its saved byte form and how ProfileLoader picks one of the
 * profiles it parses. saved writes the byte layout the Profile constructor reads, with a chosen
 * save time, so the expiry test can feed it ages of 29 and 31 days. best sets two indicators,
 * vendor ACME and rendering high, parses a profiles document and returns the chosen profile's
 * name, or null when none fits.
 */
package com.lantator.bluray.benchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

import com.lantator.util.xml.SimpleParser;

/**
 * Saved profiles expire after 30 days; the best profile matches every indicator it names and
 * the most of them.
 */
public class ProfileRulesTest {

	static byte[] saved(long time) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The order must match what Profile reads: a version byte, the save time in ms, the number
		// of settings, then each name and value in modified UTF-8.
		out.writeByte(Profile.VERSION);
		out.writeLong(time);
		out.writeInt(1);
		out.writeUTF("rendering");
		out.writeUTF("medium");
		return bytes.toByteArray();
	}

	@Test
	public void savedProfilesExpireAfterThirtyDays() throws Exception {
		// One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
		long day = 86400000L;
		Profile p = new Profile(new ByteArrayInputStream(saved(System.currentTimeMillis() - 29 * day)));
		assertEquals("medium", p.settings.get("rendering"));
		try {
			// Thirty-one days is past the limit, so the constructor must throw IOException.
			new Profile(new ByteArrayInputStream(saved(System.currentTimeMillis() - 31 * day)));
			fail("an expired profile");
		} catch (IOException expected) {
		}
		// what is saved is read again
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// save must write the same layout, so that the constructor can read it again.
		p.save(out);
		assertEquals("medium", new Profile(new ByteArrayInputStream(out.toByteArray())).settings.get("rendering"));
	}

	private static String best(String xml) throws Exception {
		ProfileLoader loader = new ProfileLoader();
		loader.setIndicator("vendor", "ACME");
		loader.setIndicator("rendering", "high");
		new SimpleParser(new StringReader("<profiles>" + xml + "</profiles>")).parse(loader);
		Profile p = loader.getBestMatch();
		return p == null ? null : p.name;
	}

	@Test
	public void bestProfileHasNoFailureAndMostMatches() throws Exception {
		// acme differs from the indicator ACME only in case, yet the tie below shows that it still
		// counts as a match.
		String vendor = "<profile name='vendor'><indicator name='vendor' value='acme'/></profile>";
		String both = "<profile name='both'><indicator name='vendor' value='ACME'/><indicator name='rendering' value='high'/></profile>";
		String wrong = "<profile name='wrong'><indicator name='vendor' value='ACME'/><indicator name='rendering' value='low'/></profile>";
		String unknown = "<profile name='unknown'><indicator name='memory' value='big'/></profile>";
		// wrong fails on rendering, vendor matches one indicator and both matches two, so both
		// wins.
		assertEquals("both", best(vendor + wrong + both));
		// indicators the player does not know neither match nor fail
		assertEquals("unknown", best(unknown + wrong));
		// on a tie the first profile wins
		String rendering = "<profile name='rendering'><indicator name='rendering' value='high'/></profile>";
		assertEquals("vendor", best(vendor + rendering));
		// A profile that fails an indicator is not chosen, even when it is the only one.
		assertNull(best(wrong));
	}
}
