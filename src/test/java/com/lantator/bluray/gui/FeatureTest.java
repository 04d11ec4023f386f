/*
 * Starts, checks and stops TestFeature through keys on the feature test disc, waiting each time
 * until the script sets $done.
 */
package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.havi.ui.HSceneFactory;
import org.junit.Test;

import com.lantator.bluray.feature.TestFeature;

/**
 * startFeature runs a feature every frame, with its timed events and counters on the wall clock
 * (featureTimeEmulation), until stopFeature.
 */
public class FeatureTest {

	@Test
	public void featuresRunEveryFrameUntilStopped() throws Exception {
		final TestXlet xlet = TestXlet.start("feature");
		// a class that does not exist starts nothing
		xlet.keyAndWait('c', "$done", "99");
		// last is set only in startFeature, so it stays null when the class cannot be started.
		assertNull(TestFeature.last);

		// Taken before the start key, so the gap to the 0.5 s event is at least 500 ms; 450 leaves
		// room for timing slack.
		long started = System.currentTimeMillis();
		xlet.keyAndWait('a', "$done", "97");
		final TestFeature feature = TestFeature.last;
		assertSame(xlet, feature.xlet);
		assertEquals("p1", feature.params[1]);
		final BufferedImage plane = HSceneFactory.getInstance().getDefaultHScene().getPlane();
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				// 1810,1010 lies inside the 50 by 50 green square that TestFeature fills at
				// 1800,1000.
				return feature.updates > 5 && plane.getRGB(1810, 1010) == 0xff00ff00 && feature.counted
						&& feature.eventTime > 0;
			}
		});
		assertTrue(feature.eventTime - started >= 450);

		xlet.keyAndWait('b', "$done", "98");
		assertTrue(feature.stopped);
		// After stopFeature the update count must not grow over further frames.
		int updates = feature.updates;
		xlet.waitForFrames();
		assertEquals(updates, feature.updates);
		xlet.destroyXlet(true);
	}
}
