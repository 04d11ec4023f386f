package com.lantator.bluray;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.tv.xlet.XletContext;

/**
 * Keeps images fetched by URL in the application data area, so that each one is fetched only
 * once. A forced load fetches the image again and replaces the kept copy.
 */
public class LocalImageCache {

	/**
	 * Created at once, with no directory until initDefault sets one.
	 */
	private static LocalImageCache instance = new LocalImageCache();

	private File directory;

	private LocalImageCache() {
	}

	/**
	 * Places the cache in the application data area of the xlet. Called again on every
	 * AssetManager initialization.
	 */
	public static void initDefault(XletContext ctx) {
		String root = System.getProperty("dvb.persistent.root");
		// Without a persistent root or a context, the directory stays as it was. While it is null,
		// every load fetches the URL.
		if (root != null && ctx != null) {
			instance.directory = new File(root + "/" + ctx.getXletProperty("dvb.org.id") + "/"
					+ ctx.getXletProperty("dvb.app.id") + "/imagecache");
		}
	}

	public static LocalImageCache getDefault() {
		return instance;
	}

	/**
	 * Returns the image at url, from the kept copy unless force is set or there is none.
	 */
	public Image loadImage(String url, boolean force) throws Exception {
		if (directory == null) {
			return Toolkit.getDefaultToolkit().createImage(new URL(url));
		}
		File file = new File(directory, URLEncoder.encode(url, "UTF-8"));
		if (force || !file.exists()) {
			// Fetched completely before the file is opened, so a failed fetch leaves the existing
			// copy as it was.
			byte[] data = fetch(url);
			directory.mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			if (Log.isDebugEnabled())
				Log.debug("LocalImageCache: fetched " + url);
			// The image is made from the fetched bytes, not read back from the file.
			return Toolkit.getDefaultToolkit().createImage(data);
		}
		return Toolkit.getDefaultToolkit().createImage(read(new FileInputStream(file)));
	}

	private static byte[] fetch(String url) throws Exception {
		return read(new URL(url).openStream());
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int counter;
		try {
			while ((counter = in.read(buffer)) >= 0) {
				bytes.write(buffer, 0, counter);
			}
		} finally {
			in.close();
		}
		return bytes.toByteArray();
	}
}
