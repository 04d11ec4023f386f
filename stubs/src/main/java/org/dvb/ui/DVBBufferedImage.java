/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.dvb.ui;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * An off-screen ARGB image. It is a BufferedImage here, so that AWT graphics can draw it.
 */
public class DVBBufferedImage extends BufferedImage {

	public DVBBufferedImage(int width, int height) {
		super(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	public Image getImage() {
		return this;
	}

	public void dispose() {
		flush();
	}
}
