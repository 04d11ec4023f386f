package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.havi.ui.HSceneFactory;
import org.junit.Test;

import com.lantator.bluray.gui.fonts.GraphicFont;

/**
 * Labels draw with the disc's fonts, with AWT fonts for the families the disc lacks, and with
 * graphic fonts glyph by glyph.
 */
public class FontTest {

	/**
	 * First column from x0 to x1 holding a pixel of the colour in rows y0 to y1, or -1 if there is
	 * none.
	 */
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

	/**
	 * Number of pixels of the colour in the rectangle, used to tell how much of a glyph is filled.
	 */
	private static int count(BufferedImage plane, int color, int x0, int x1, int y0, int y1) {
		int n = 0;
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				if (ImageTest.color(plane, x, y) == color) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void fontsDrawText() throws Exception {
		System.setProperty("bluray.vfs.root", new File("target/test-classes/disc").getAbsolutePath());
		final TestXlet xlet = TestXlet.start("fonts");
		Screen screen = xlet.getCurrentScreen();
		assertTrue(((Label) screen.getChild("graphic")).font instanceof GraphicFont);
		final BufferedImage plane = HSceneFactory.getInstance().getDefaultHScene().getPlane();
		// The labels are drawn by the update loop, so wait until B shows before measuring.
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return firstX(plane, 0xff0000ff, 100, 300, 100, 140) > 0;
			}
		});
		// A is drawn red and B blue, so the gap between their leftmost columns is the advance of
		// A.
		int a = firstX(plane, 0xffff0000, 100, 300, 100, 140);
		int b = firstX(plane, 0xff0000ff, 100, 300, 100, 140);
		// A advances 12 pixels, less 2 of kerning before B
		assertEquals(10, b - a);
		// a font chained to blocks, without a name of its own, widens the cell of A by 4: B
		// starts 2 pixels further on
		assertTrue(((Label) screen.getChild("child")).font instanceof GraphicFont);
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return firstX(plane, 0xff0000ff, 100, 300, 150, 190) > 0;
			}
		});
		assertEquals(12, firstX(plane, 0xff0000ff, 100, 300, 150, 190) - firstX(plane, 0xffff0000, 100, 300, 150, 190));
		// kerning, frame widths and ascents in their short forms: A advances 12, and 4 of kerning
		TestXlet.waitFor(new TestXlet.Check() {
			public boolean done() {
				return firstX(plane, 0xff0000ff, 100, 300, 400, 440) > 0;
			}
		});
		assertEquals(16, firstX(plane, 0xff0000ff, 100, 300, 400, 440) - firstX(plane, 0xffff0000, 100, 300, 400, 440));
		// The labels in rows 200 and 300 draw white text.
		assertTrue(firstX(plane, 0xffffffff, 100, 400, 200, 260) > 0);
		assertTrue(firstX(plane, 0xffffffff, 100, 400, 300, 360) > 0);
		// the disc's font Block draws its A as a square of 40 by 32 pixels; an A of an AWT font
		// fills about a third of that
		assertTrue(count(plane, 0xffffffff, 500, 800, 200, 260) >= 40 * 32);
		xlet.destroyXlet(true);
	}
}
