package com.lantator.bluray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Image;

import org.dvb.ui.DVBBufferedImage;
import org.junit.After;
import org.junit.Test;

/**
 * The image cache counts the sizes listed in /images.properties and evicts the least recently
 * used image when a new one does not fit.
 */
public class ImageCacheTest {

	/**
	 * The default asset manager is static, so each test destroys it and the next test starts from
	 * a new one.
	 */
	@After
	public void stop() {
		AssetManager.destroyDefault();
	}

	@Test
	public void leastRecentlyUsedImageIsEvicted() {
		AssetManager.initDefault(null);
		AssetManager am = AssetManager.getDefault();
		am.setComponent(new Container());
		// an image larger than the whole cache, with nothing to evict, is loaded all the same
		am.setMaxImageCacheSize(500);
		assertNotNull(am.getImage("/images/red.png").getImage(am, false));
		// room for two of the listed 1000 byte images
		am.setMaxImageCacheSize(2500);
		CachedImage red = am.getImage("/images/red.png");
		// Each frame step gives the following image a later frame, so red, loaded first, is the
		// oldest when sheet needs room.
		am.increaseFramecounter();
		CachedImage blue = am.getImage("/images/blue.gif");
		am.increaseFramecounter();
		// Asking with false only reports whether red is loaded: red is still the image evicted for
		// sheet.
		assertNotNull(red.getImage(am, false));
		CachedImage sheet = am.getImage("/images/sheet.png");
		assertNull(red.getImage(am, false));
		assertNotNull(blue.getImage(am, false));
		assertNotNull(sheet.getImage(am, false));
		// an evicted image is loaded again when it is needed
		assertEquals(20, red.getImage(am, true).getWidth(null));

		// Offscreen images are DVBBufferedImages of the requested size.
		Image offscreen = am.createImage(30, 10);
		assertTrue(offscreen instanceof DVBBufferedImage);
		assertEquals(30, offscreen.getWidth(null));
	}
}
