/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.havi.ui;

import java.awt.Graphics;
import java.io.IOException;

/**
 * A configuration of the background plane that shows a still image over its colour.
 */
public class HStillImageBackgroundConfiguration extends HBackgroundConfiguration {

	private HBackgroundImage image;

	public void displayImage(HBackgroundImage image) throws IOException {
		if (image != null && image.getImage() == null) {
			throw new IOException("Background image not loaded");
		}
		this.image = image;
	}

	void paint(Graphics g, int width, int height) {
		super.paint(g, width, height);
		if (image != null && image.getImage() != null) {
			g.drawImage(image.getImage(), 0, 0, width, height, null);
		}
	}
}
