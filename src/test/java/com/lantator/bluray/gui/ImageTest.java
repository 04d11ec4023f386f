package com.lantator.bluray.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import org.havi.ui.HSceneFactory;
import org.junit.Test;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.tga.TGALoader;

/**
 * PNG, JPEG, GIF and TGA images, from the class path and the disc, as image strips, flipped,
 * scaled and sliced.
 */
public class ImageTest {

	/**
	 * The colour of a pixel of the graphics plane, each channel rounded to 0 or 255.
	 */
	static int color(BufferedImage plane, int x, int y) {
		int rgb = plane.getRGB(x, y);
		int result = 0;
		// All four bytes are rounded, alpha included, so a transparent pixel comes out as 0.
		for (int shift = 0; shift < 32; shift += 8) {
			if (((rgb >> shift) & 0xff) > 127) {
				result |= 0xff << shift;
			}
		}
		return result;
	}

	@Test
	public void imagesAreDrawnAsAuthored() throws Exception {
		// The previous value is kept so that the finally block can restore it for later tests.
		String root = System.setProperty("bluray.vfs.root", new File("target/test-classes/disc").getAbsolutePath());
		try {
			final TestXlet xlet = TestXlet.start("images");
			final BufferedImage plane = HSceneFactory.getInstance().getDefaultHScene().getPlane();
			// the TGA is decoded on a thread of its own
			TestXlet.waitFor(new TestXlet.Check() {
				public boolean done() {
					// Both placements of the TGA must be yellow before the other images are
					// checked.
					return color(plane, 101, 11) == 0xffffff00 && color(plane, 161, 11) == 0xffffff00;
				}
			});
			assertEquals(0xffff0000, color(plane, 15, 15));
			assertEquals(0xff00ff00, color(plane, 45, 15));
			assertEquals(0xff0000ff, color(plane, 75, 15));
			assertEquals(0xff00ff00, color(plane, 135, 15));
			// frame "right" of the strip is the blue half of the sheet
			assertEquals(0xff0000ff, color(plane, 205, 15));
			// flipped, the blue half comes first
			assertEquals(0xff0000ff, color(plane, 235, 15));
			assertEquals(0xffff0000, color(plane, 265, 15));
			// scaled to twice its size
			assertEquals(0xffff0000, color(plane, 335, 45));
			// nine slices: the border keeps 10 pixels, the centre is stretched
			assertEquals(0xffffffff, color(plane, 405, 50));
			assertEquals(0xff000000, color(plane, 420, 50));
			assertEquals(0xff000000, color(plane, 475, 50));
			assertEquals(0xffffffff, color(plane, 485, 50));
			// a missing image draws nothing, an unknown frame name the first frame
			assertEquals(0, color(plane, 505, 15));
			assertEquals(0xffff0000, color(plane, 535, 15));
			// a TGA that nothing draws holds back no other, and one whose stream ends early is
			// complete with the rows it has
			TGALoader.getInstance().loadTGA(AssetManager.getDefault(), "/images/yellow.tga");
			final Image shown = TGALoader.getInstance().loadTGA(AssetManager.getDefault(), "/images/yellow.tga");
			// Only the first 26 bytes of the file, so the stream ends before the image data does.
			byte[] cut = new byte[26];
			new DataInputStream(getClass().getResourceAsStream("/images/yellow.tga")).readFully(cut);
			final Image ended = TGALoader.getInstance().loadTGA(new ByteArrayInputStream(cut));
			TestXlet.waitFor(new TestXlet.Check() {
				public boolean done() {
					// The non-short-circuit & prepares both images on every check; prepareImage
					// returns true once an image is fully loaded.
					return Toolkit.getDefaultToolkit().prepareImage(shown, -1, -1, null)
							& Toolkit.getDefaultToolkit().prepareImage(ended, -1, -1, null);
				}
			});
			xlet.destroyXlet(true);
		} finally {
			// A property that was unset before the test is cleared again rather than left pointing
			// at the disc.
			if (root == null) {
				System.clearProperty("bluray.vfs.root");
			} else {
				System.setProperty("bluray.vfs.root", root);
			}
		}
	}
}
