/*
 * Holds an image source string, a type tag and an Image that is loaded only when needed. getImage
 * asks the AssetManager to load it, freeImage releases it, and getSizeBytes estimates its memory.
 */
package com.lantator.bluray;

import java.awt.Image;

import org.dvb.ui.DVBBufferedImage;

public class CachedImage {

	public static final int NORMAL = 0;
	public static final int STATIC = 1;
	
	private String imageSrc;
	private Image image;
	private int type;

	public CachedImage(String imageSrc, int type) {
		this.imageSrc = imageSrc;
		this.type = type;
	}
	
	public String getImageSrc() {
		return imageSrc;
	}
	
	public void setImage(Image image) {
		this.image = image;
	}
	
	public Image getImage(AssetManager assetManager, boolean load) {
		
		// Loading is attempted only when no image is held and load is true; otherwise the current
		// value, possibly null, is returned.
		if (this.image == null && load) 
			assetManager.loadCachedImage(this);

		return this.image;
	}
	
	public void freeImage() {
		if (this.image!=null) {
			if (this.image instanceof DVBBufferedImage) {
				((DVBBufferedImage)this.image).dispose();
			} else {
				this.image.flush();
			}
			this.image=null;
		}
	}
	
	public int getSizeBytes() {
		if (this.image!=null) {
			// Counts four bytes per pixel, e.g. 100 by 50 gives 20000; with no image the result is
			// 0.
			return this.image.getWidth(null) * this.image.getHeight(null) * 4;
		} else {
			return 0;
		}
	}
	
	public int getType() {
		return this.type;
	}

}
