/*
 * Each test sets where TestXlet samples the plane while loading, starts a module that shows a
 * loading screen or widget, and checks that the sampled pixel was opaque green. The static
 * coordinates are set before start because updateFrame reads them during the loading phase.
 */
package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lantator.bluray.AssetManager;

/**
 * A loading screen or a loading widget is drawn while the assets load, then the first screen.
 */
public class LoadingTest {

	@Test
	public void loadingScreenFadesOutIntoFirstScreen() throws Exception {
		TestXlet.loadingPixelX = 100;
		TestXlet.loadingPixelY = 100;
		final TestXlet xlet = TestXlet.start("loading");
		// By the time start returns, loading is over and the first screen is keys.
		assertEquals("keys", xlet.getCurrentScreen().getId());
		assertEquals("yes", xlet.var("$loadingShown"));
		assertEquals("fadeOut", xlet.var("$faded"));
		assertEquals(0xff00ff00, xlet.loadingPixel);
		assertTrue(AssetManager.getDefault().fontExists("/screens/script.scr"));
		xlet.destroyXlet(true);
	}

	@Test
	public void loadingWidgetWithoutCommaIsDrawnAtTheCentre() throws Exception {
		TestXlet.loadingPixelX = 1000;
		TestXlet.loadingPixelY = 580;
		final TestXlet xlet = TestXlet.start("loadingwidget");
		assertEquals("keys", xlet.getCurrentScreen().getId());
		assertEquals(0xff00ff00, xlet.loadingPixel);
		xlet.destroyXlet(true);
	}
}
