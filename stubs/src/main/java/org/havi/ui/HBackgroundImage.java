/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.havi.ui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.havi.ui.event.HBackgroundImageEvent;
import org.havi.ui.event.HBackgroundImageListener;

/**
 * An image for the background plane, read from a file.
 */
public class HBackgroundImage {

	private String filename;
	private BufferedImage image;

	public HBackgroundImage(String filename) {
		this.filename = filename;
	}

	/**
	 * In this stub the image is read on the caller's thread and the listener is called before load
	 * returns, unlike HAVi, where load is asynchronous.
	 */
	public void load(HBackgroundImageListener listener) {
		File file = new File(filename);
		int result;
		if (!file.isFile()) {
			result = HBackgroundImageEvent.BACKGROUNDIMAGE_FILE_NOT_FOUND;
		} else {
			try {
				image = ImageIO.read(file);
				result = image == null ? HBackgroundImageEvent.BACKGROUNDIMAGE_INVALID : HBackgroundImageEvent.BACKGROUNDIMAGE_LOADED;
			} catch (IOException e) {
				result = HBackgroundImageEvent.BACKGROUNDIMAGE_IOERROR;
			}
		}
		HBackgroundImageEvent event = new HBackgroundImageEvent(this, result);
		if (result == HBackgroundImageEvent.BACKGROUNDIMAGE_LOADED) {
			listener.imageLoaded(event);
		} else {
			listener.imageLoadFailed(event);
		}
	}

	public void flush() {
		image = null;
	}

	BufferedImage getImage() {
		return image;
	}
}
