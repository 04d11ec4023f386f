package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.havi.ui.HSceneFactory;
import org.junit.Test;

import com.lantator.bluray.gui.fonts.GraphicFont;

/**
 * Labels draw with AWT fonts, with the AWT fallback for unknown families, and with graphic
 * fonts glyph by glyph.
 */
public class FontTest {

	private static int firstX(BufferedImage plane, int color, int x0, int x1, int y0, int y1) {
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				if (ImageTest.color(plane, x, y) == color) {
					return x;
				}
			}
		}
		return -1;
	}

	@Test
	public void fontsDrawText() throws Exception {
		final TestXlet xlet = TestXlet.start("fonts");
		Screen screen = xlet.getCurrentScreen();
		assertTrue(((Label) screen.getChild("graphic")).font instanceof GraphicFont);
		final BufferedImage plane = HSceneFactory.getInstance().getDefaultHScene().getPlane();
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return firstX(plane, 0xff0000ff, 100, 300, 100, 140) > 0;
			}
		});
		int a = firstX(plane, 0xffff0000, 100, 300, 100, 140);
		int b = firstX(plane, 0xff0000ff, 100, 300, 100, 140);
		// A advances 12 pixels, less 2 of kerning before B
		assertEquals(10, b - a);
		assertTrue(firstX(plane, 0xffffffff, 100, 400, 200, 260) > 0);
		assertTrue(firstX(plane, 0xffffffff, 100, 400, 300, 360) > 0);
		xlet.destroyXlet(true);
	}
}
