/*
 * Maps logical asset ids to file names, opens those files, and keeps the loaded images, screens,
 * fonts, strings, sounds and XML buffers in one shared pool. Ids go through getResource, which
 * picks the best "language/profile/id" entry from a table filled by parsing the resource file on
 * first use. openResourceStream then opens the resolved name from an http URL, the disc root, the
 * working directory or the classpath. Loaded objects sit in resourcePool under a lower-cased key,
 * with poolKeys as the reverse map and lastUsedFrames holding each entry's last frameCounter
 * value, which drives least-recently-used eviction of images against a byte budget. Disc loads are
 * bracketed by beginLoading and endLoading, which pause video around the outermost load.
 * initDefault must run before getDefault, and setComponent must run before any image is loaded.
 */
package com.lantator.bluray;

import com.lantator.bluray.actions.ActionLibrary;
import com.lantator.bluray.gui.ImageStrip;
import com.lantator.bluray.gui.LoadProgressListener;
import com.lantator.bluray.gui.SComponent;
import com.lantator.bluray.gui.Screen;
import com.lantator.bluray.gui.fonts.GUIFont;
import com.lantator.bluray.gui.fonts.GenericFont;
import com.lantator.bluray.gui.fonts.GraphicFont;
import com.lantator.bluray.tga.TGALoader;
import com.lantator.util.PropertiesLoader;
import com.lantator.util.xml.BinaryParser;
import com.lantator.util.xml.SimpleParser;
import com.lantator.util.xml.XMLParser;


import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.tv.xlet.XletContext;

import org.davic.resources.ResourceClient;
import org.davic.resources.ResourceProxy;
import org.dvb.ui.DVBBufferedImage;
import org.dvb.ui.FontFactory;
import org.dvb.ui.FontFormatException;
import org.havi.ui.HBackgroundDevice;
import org.havi.ui.HBackgroundImage;
import org.havi.ui.HScreen;
import org.havi.ui.event.HBackgroundImageEvent;
import org.havi.ui.event.HBackgroundImageListener;

/**
 * The resource table is built lazily, on the first lookup or addResource call. The class
 * implements ResourceClient so it can reserve the background device in getBackgroundImage, and it
 * is passed as the listener when a background image loads.
 */
public class AssetManager implements ResourceClient, HBackgroundImageListener {

	public static final String DEFAULT_LANGUAGE = "Default";

	public static final String DEFAULT_PROFILE = "Default";

	/**
	 * getAssetType never returns ASSET_ALL. The codes ASSET_IMAGE through ASSET_UNKNOWN run from 0
	 * to 5, and ASSET_TYPE_COUNT equals their count, so they can index an array of that size.
	 */
	public static final int ASSET_ALL = -1;

	public static final int ASSET_IMAGE = 0;

	public static final int ASSET_WIDGET = 1;

	public static final int ASSET_SCREEN = 2;

	public static final int ASSET_SOUND = 3;

	public static final int ASSET_FONT = 4;

	public static final int ASSET_UNKNOWN = 5;

	public static final int ASSET_TYPE_COUNT = 6;

	/**
	 * Read only by isSupportedAsset. It also lists .spr and .klx, which getAssetType still reports
	 * as ASSET_UNKNOWN.
	 */
	private static final String[] supportedExtensions = new String[] { ".jpg",
			".jpeg", ".gif", ".png", ".tga", ".spr", ".wgt", ".scr", ".mp2",
			".wav", ".stp", ".ttf", ".otf", ".gft", ".klx", };

	public static final String IMAGE_ASSET_EXTENSIONS[] = new String[] { ".jpg", ".jpeg", ".png", ".gif" };

	public static final String IMAGE_ASSET_FILES[] = new String[] { "*.jpg", "*.jpeg", "*.png", "*.gif" };

	public static final String STRING_ASSET_FILES[] = new String[] { "*.lang", "*.csv" };

	/**
	 * getString(String) resolves this id through getResource and loads the result as a properties
	 * table.
	 */
	public static final String DEFAULT_STRING_TABLE = "strings/default";

	/**
	 * Created by setComponent. loadImage calls it without a null check, so the component must be
	 * set before the first image load.
	 */
	private MediaTracker mediaTracker;

	/**
	 * Byte budget for images charged to imageCacheSize: 45 * 1024 * 1024 = 47,185,920 bytes.
	 */
	protected int maxImageCacheSize = 45 * 1024 * 1024;

	/**
	 * Incremented before each load, so waitForID waits only for the image just added.
	 */
	private int imageLoadId;

	/**
	 * Default language for lookups. It stays null until setLanguage is called, and while null,
	 * getResource skips every language-qualified key.
	 */
	private String language;

	private String profile;

	/**
	 * Keys have the form "lang/prof/id", with empty parts for a missing language or profile;
	 * values are resolved file names.
	 */
	protected Hashtable resources;

	/**
	 * Keys flagged hidden by addResource, without duplicates.
	 */
	protected ArrayList hiddenResources;

	/**
	 * The first original source recorded for each resource key; later ones for the same key are
	 * ignored.
	 */
	protected Map originalAssetSources;

	protected List assignedTemplates;

	/**
	 * Lower-cased file name mapped to a byte size, read from /images.properties. It is the only
	 * size charged when a CachedImage is loaded.
	 */
	private Properties imageSizes;

	/**
	 * When false, pool add, remove and invalidate return at once, so each get call builds a fresh
	 * object.
	 */
	private boolean caching = true;

	/**
	 * Lower-cased id mapped to the loaded object. The same table holds every kind of asset, told
	 * apart only by key suffix or type.
	 */
	private Hashtable resourcePool = new Hashtable();

	/**
	 * Reverse of resourcePool, object to key, so that invalidateResource(Object) can find an
	 * entry's id.
	 */
	private Hashtable poolKeys = new Hashtable();

	/**
	 * Object mapped to the frameCounter value of its last add or get. loadCachedImage reads it to
	 * find the least recently used image.
	 */
	private Hashtable lastUsedFrames = new Hashtable();

	/**
	 * Estimated bytes in use. A CachedImage counts its images.properties size, and a buffered or
	 * plain image counts width * height * 4.
	 */
	protected int imageCacheSize;

	/**
	 * Null until setDiscResourceRoot runs; while null, getDiscFilename returns names unchanged.
	 */
	private String discResourceRoot;

	/**
	 * Loaded from /filemap.pro. It maps XML names without a leading '/' to alternative files that
	 * getXMLParser reads with BinaryParser.
	 */
	private Properties fileMapping;

	protected String resourceFile;

	private FontFactory fontFactory;

	private LoadProgressListener loadProgressListener;

	protected Component comp;

	protected int frameCounter = 0;

	protected static AssetManager _instance = null;

	/**
	 * Gives each createImage result a unique pool id, "#BufferedImage0", "#BufferedImage1" and so
	 * on.
	 */
	protected int numBufferedImages;

	/**
	 * Nesting depth of beginLoading/endLoading. Only the transitions 0→1 and 1→0 pause or resume
	 * playback and notify the listener.
	 */
	private int loadDepth;

	/**
	 * Static scratch buffer that openCachedStream uses to copy a stream into memory.
	 */
	private static byte[] copyBuffer = new byte[1024];

	/**
	 * Playback rate saved by checkPlaybackPaused. 0 means no playback was paused, so
	 * restorePlayback leaves the player alone.
	 */
	protected float restoreRate;

	/**
	 * MediaTracker needs a component to track image loading against, so image loading depends on
	 * this call.
	 */
	public void setComponent(Component comp) {
		this.comp = comp;
		mediaTracker = new MediaTracker(comp);
	}

	public static boolean isInitialized() {
		if (_instance != null)
			return true;

		return false;
	}

	/**
	 * Uses "/resources.xml" as the resource file.
	 */
	public static void initDefault(XletContext ctx) {
		initDefault("/resources.xml", ctx);
	}

	/**
	 * Must only follow initDefault, because _instance is dereferenced without a check. It empties
	 * the resource tables and frees every pooled object before dropping the instance.
	 */
	public static void destroyDefault() {
		_instance.clearAssetManager();
		_instance = null;

		System.gc();

		if (Log.isInfoEnabled())
			Log.info("Default AssetManager destroyed");
	}

	/**
	 * Only the first call creates the instance; later calls keep the existing resource file but
	 * still initialise LocalImageCache each time.
	 */
	public static void initDefault(String resourcefile, XletContext ctx) {
		if (_instance == null)
			_instance = new AssetManager(resourcefile);

		LocalImageCache.initDefault(ctx);
	}

	public static AssetManager getDefault() {
		if (_instance == null) {
			throw new IllegalStateException("AssetManager not initialized!");
		} else {
			return _instance;
		}
	}

	/**
	 * No resources are read here; loading waits until checkInitResources is first triggered. If
	 * FontFactory fails, the error is logged and fontFactory stays null, and getGenericFont then
	 * falls back to java.awt.Font.
	 */
	protected AssetManager(String resourceFile) {
		try {
			fontFactory = new FontFactory();
			if (Log.isDebugEnabled())
				Log.debug("Successfully init font factory");
		} catch (FontFormatException e) {
			if (Log.isErrorEnabled())
				Log.error("Failed to init font factory!", e);
		} catch (IOException e) {
			if (Log.isErrorEnabled())
				Log.error("Failed to init font factory!", e);
		}
		this.resourceFile = resourceFile;

		long start = System.currentTimeMillis();
	}

	public void increaseFramecounter() {
		// Frame numbers are used only for relative LRU ordering. Before the counter would
		// overflow, every entry is replaced by its rank, meaning how many entries were used less
		// recently. New uses then continue from maxRank + 1. This preserves eviction order, but
		// the nested loop costs O(n²).
		if (frameCounter == Integer.MAX_VALUE) {
			// RESET FRAMECOUNTER!

			if (lastUsedFrames.isEmpty()) {
				// No entries are left to rank, so the counter can simply restart at 0.
				frameCounter = 0;
				return;
			}

			// If entries share a value they get equal ranks, so the ordering stays stable. A rank
			// of 0 marks the least recently used entry.
			int maxRank = 0;
			Hashtable rankTable = new Hashtable();
			// Example: frames {A=5, B=9, C=5} give A and C rank 0 and B rank 2, because two
			// entries are older than B. maxRank is 2, so the next use is stamped 3.
			for (Enumeration e = lastUsedFrames.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				Integer val = (Integer) lastUsedFrames.get(key);

				int rank = 0;

				for (Enumeration s = lastUsedFrames.keys(); s.hasMoreElements();) {
					Object searchKey = s.nextElement();
					Integer searchVal = (Integer) lastUsedFrames
							.get(searchKey);
					if (searchVal.intValue() < val.intValue())
						rank++;
				}

				maxRank = Math.max(maxRank, rank);
				rankTable.put(key, new Integer(rank));

			}

			lastUsedFrames = rankTable;
			frameCounter = maxRank + 1;

		} else {
			frameCounter++;

		}
	}

	/**
	 * "${bluray.bindingunit.root}" is 26 characters and "${bluray.vfs.root}" is 18, which matches
	 * the substring offsets. A path without either placeholder is still appended to the vfs root.
	 * Example with bluray.vfs.root "/vfs" and input "${bluray.vfs.root}res": on a '/' separator
	 * the root becomes "/vfs/res". If the property is missing, the root is just the remaining
	 * path.
	 */
	public void setDiscResourceRoot(String filesep) {
		// check if resourceFile starts with ${bluray.bindingunit.root}
		String bdmtPath;
		if (filesep.startsWith("${bluray.bindingunit.root}")) {
			bdmtPath = System.getProperty("bluray.bindingunit.root");
			filesep = filesep.substring(26);
		} else {
			bdmtPath = System.getProperty("bluray.vfs.root");

			// check if resourceFile starts with ${bluray.vfs.root}
			if (filesep.startsWith("${bluray.vfs.root}")) {
				filesep = filesep.substring(18);
			}
		}

		if (bdmtPath == null)
			bdmtPath = "";
		else if (!bdmtPath.endsWith(File.separator))
			bdmtPath += File.separator;

		discResourceRoot = bdmtPath + filesep;

		if (Log.isDebugEnabled())
			Log.debug("Disc resource root: " + discResourceRoot);
	}

	/**
	 * Example: with root "/vfs/res", "img/a.png" becomes "/vfs/res/img/a.png". A leading separator
	 * is added first, so names with and without one are joined the same way.
	 */
	public String getDiscFilename(String filename) {
		if (discResourceRoot == null)
			return filename;

		if (!filename.startsWith(File.separator)) {
			filename = File.separator + filename;
		}

		return discResourceRoot + filename;
	}

	/**
	 * Sources are tried in order: an http URL, the file under the disc root, a File
	 * without the leading '/', and finally the classpath. The method returns null if all of them
	 * fail.
	 */
	private InputStream openResourceStream(String filename) {
		InputStream is = null;

		// check for http://
		if (filename.startsWith("http://")) {
			try {
				URL url = new URL(filename);
				is = url.openStream();
			} catch (MalformedURLException e) {
				return null;
			} catch (IOException e) {
				return null;
			}

			return is;
		}

		String fullname = getDiscFilename(filename);

		// FileInputStream throws for a missing file; the exception is swallowed so the next source
		// can be tried.
		try {
			is = new FileInputStream(fullname);
		} catch (Exception e) {

		}
		if (is != null)
			return is;

		try {
			// The second attempt is relative to the working directory, so the leading '/' of a
			// resource path is removed.
			fullname = filename;
			if (fullname.startsWith("/"))
				fullname = fullname.substring(1);

			File dfile = new File(fullname);
			is = new FileInputStream(dfile);
		} catch (Exception e) {

		}
		if (is != null)
			return is;

		// The Class object is looked up once and kept in a static field. getResourceAsStream then
		// resolves a name with a leading '/' from the classpath root.
		if (assetManagerClass == null) {
			assetManagerClass = classForName("com.lantator.bluray.AssetManager");
		}
		is = assetManagerClass.getResourceAsStream(filename);

		if (is == null && Log.isWarningEnabled()) {
			Log.warning("Cannot access " + fullname + "( ResPath: " + filename
					+ ")");
		}

		return is;
	}

	public InputStream getResourceInputStream(String filename) {
		return openResourceStream(filename);
	}

	/**
	 * The resource lists are created together in checkInitResources, so the null test on resources
	 * covers all of them. Once resources is null, the next lookup reloads the whole bundle.
	 */
	protected void clearAssetManager() {
		if (resources != null) {
			resources.clear();
			resources = null;

			hiddenResources.clear();
			hiddenResources = null;

			assignedTemplates.clear();
			assignedTemplates = null;
		}

		clearCaches();
	}

	/**
	 * removeFromPool subtracts each freed image from imageCacheSize before the tables are emptied.
	 * When caching is off it returns early, but the three tables are still cleared here.
	 */
	public void clearCaches() {
		for (Enumeration e = resourcePool.keys(); e.hasMoreElements();) {
			// get key
			String resource = (String) e.nextElement();

			removeFromPool(resource, null, true);
		}

		resourcePool.clear();
		poolKeys.clear();
		lastUsedFrames.clear();
	}

	public void setCaching(boolean cachingOn) {
		this.caching = cachingOn;
	}

	/**
	 * resources is assigned before loadResourceBundle runs. Any addResource or getResource call
	 * made while the bundle loads therefore sees a non-null table and does not start a second
	 * load.
	 */
	protected void checkInitResources() {
		if (resources == null) {
			resources = new Hashtable();
			hiddenResources = new ArrayList();
			originalAssetSources = new HashMap();
			assignedTemplates = new ArrayList();
			loadResourceBundle();
		}
	}

	/**
	 * The file map is loaded first because getXMLParser consults it, so even the resource file
	 * itself can be swapped for a binary version. Any exception, including a null parser when the
	 * resource file cannot be opened, is caught by the outer handler and only logged.
	 */
	protected void loadResourceBundle() {
		try {
			fileMapping = new Properties();

			InputStream mapis = getResourceInputStream("/filemap.pro");
			if (mapis != null) {
				try {
					fileMapping.load(mapis);
				} catch (Exception e) {
					Log.error("Cannot load filename mapping!", e);
				}
			} else {
				if (Log.isErrorEnabled()) {
					Log.error("Cannot load filename mapping!");
				}
			}

			if (Log.isDebugEnabled())
				Log.debug("Loading resources from " + resourceFile);

			// getXMLParser resolves the name through getResource, which re-enters
			// checkInitResources. resources is already set, so this does not recurse.
			XMLParser xm = getXMLParser(resourceFile);

			xm.parse(new ResourceLoader(this));
			xm.releaseStream();

			imageSizes = new Properties();
			InputStream in = getResourceInputStream("/images.properties");

			if (in != null) {
				try {
					imageSizes.load(in);

					// Keys are lower-cased so that getImageSize, which lower-cases its argument,
					// matches regardless of case.
					Properties newProps = new Properties();

					for (Enumeration e = imageSizes.keys(); e
							.hasMoreElements();) {
						String key = (String) e.nextElement();
						String value = (String) imageSizes.get(key);

						newProps.setProperty(key.toLowerCase(), value);
					}

					imageSizes.clear();
					imageSizes = newProps;

				} catch (Exception e) {

					if (Log.isErrorEnabled())
						Log.error("AssetManager: Error loading imageSizes", e);
				}
			}
		} catch (Exception e) {
			if (Log.isErrorEnabled()) {
				Log.error("Cannot load resources from " + resourceFile, e);
			}
		}
	}

	/**
	 * Returns 0 for a missing table, a null name, an unlisted name or an unparsable value. In
	 * loadCachedImage, 0 selects the 80% budget and charges nothing for the image.
	 */
	private int getImageSize(String filename) {
		if (imageSizes == null)
			return 0;
		if (filename == null)
			return 0;

		String result = imageSizes.getProperty(filename.toLowerCase());

		if (Log.isDebugEnabled())
			Log.debug("GetImageSize for \"" + filename + "\" => " + result);

		try {
			return Integer.parseInt(result);
		} catch (Exception e) {
			return 0;
		}
	}

	public void setLanguage(String language) {
		this.language = language;
		if (Log.isInfoEnabled())
			Log.info("Set Language for AssetManager: " + language);
	}

	public void setProfile(String profile) {
		this.profile = profile;
		if (Log.isInfoEnabled())
			Log.info("Set Profile for AssetManager: " + profile);
	}

	/**
	 * http paths are reported as existing without a check. Other paths count when the file exists
	 * under the disc root or getClass() finds the name as a class resource.
	 */
	protected boolean doesImageExist(String imagePath) {
		if (imagePath.startsWith("http://"))
			return true;

		String realPath = getDiscFilename(imagePath);
		File f = new File(realPath);

		if (!f.exists() && getClass().getResource(imagePath) == null)
			return false;
		else
			return true;
	}

	protected Image getImageFromResource(String imagePath) {
		String realPath = imagePath;
		try {
			if (imagePath.startsWith("http://")) {
				boolean force = false;

				// check for imagePath ending with &forceUpdate and remove it
				if (imagePath.endsWith("&forceUpdate")) {
					force = true;
					imagePath = imagePath.substring(0, imagePath.length() - 12);
				}
				return LocalImageCache.getDefault().loadImage(imagePath, force);
			}

			realPath = getDiscFilename(imagePath);

			File f = new File(realPath);

			URL resourceUrl;
			if (f.exists()) {

				// the loader adds the disc root itself
				if (realPath.endsWith(".tga"))
					return TGALoader.getInstance().loadTGA(this, imagePath);

				// Toolkit images load asynchronously; loadImage waits for them through the
				// MediaTracker.
				return Toolkit.getDefaultToolkit().createImage(realPath);

			} else if ((resourceUrl = getClass().getResource(imagePath)) != null) {
				// A class resource is checked by the URL's file part, so a .tga inside the
				// classpath still goes to the TGA loader.
				if (resourceUrl.getFile().endsWith(".tga")) {
					return TGALoader.getInstance().loadTGA(this, resourceUrl);
				}

				return Toolkit.getDefaultToolkit().createImage(resourceUrl);

			} else {
				return null;
			}

		} catch (Exception e) {
			if (Log.isErrorEnabled()) {
				Log.error("Image " + realPath + " could not be loaded. ", e);
			}
		}

		return null;

	}

	/**
	 * Only non-http loads pause playback, since beginLoading is passed fromDisc. A tracker error
	 * or interruption is only logged, and the image object is still returned. The finally block
	 * removes the image from the tracker in every case.
	 */
	private Image loadImage(String filename) {
		boolean fromDisc = !filename.startsWith("http://");

		Image img = null;

		beginLoading(fromDisc);
		img = getImageFromResource(filename);

		if (img != null) {
			if (Log.isDebugEnabled())
				Log.debug("Loading image " + filename);

			// A fresh id per load keeps waitForID and isErrorID from seeing images added earlier.
			imageLoadId++;
			mediaTracker.addImage(img, imageLoadId);
			try {
				mediaTracker.waitForID(imageLoadId);
				if (mediaTracker.isErrorID(imageLoadId)) {
					if (Log.isErrorEnabled())
						Log.error("loading image " + img);
				}
			} catch (InterruptedException e) {
				if (Log.isErrorEnabled())
					Log.error("Cannot load " + img, e);
			} finally {
				mediaTracker.removeImage(img);
			}
		} else {
			if (Log.isErrorEnabled())
				Log.error("Couldn't find image " + filename);
		}

		endLoading();

		return img;
	}

	/**
	 * Synchronized so that eviction, loading and the imageCacheSize update for one image are not
	 * interleaved with another. A known size is checked against the full budget, an unknown size
	 * against 80% of it. Example with the default 47,185,920 bytes: the 80% limit is 47,185,920 /
	 * 10 * 8 = 37,748,736.
	 */
	final synchronized void loadCachedImage(CachedImage ci) {

		Image theImage = ci.getImage(null, false);

		if (theImage != null) {
			return; // already cached
		}

		String imageSrc = ci.getImageSrc();
		// With no source there is nothing to load, and the CachedImage is left without an image.
		if (imageSrc == null || "".equals(imageSrc)) {
			return;
		}

		if (!doesImageExist(imageSrc)) {
			return;
		}

		int imageSize = getImageSize(imageSrc);
		if (Log.isDebugEnabled())
			Log.debug("GetImageSize for \"" + imageSrc + "\" => " + imageSize);

		if (caching) {
			int max_cache_size;
			if (imageSize > 0)
				max_cache_size = maxImageCacheSize;
			else
				max_cache_size = maxImageCacheSize / 10 * 8; // 80% rule

			// free memory for the new image
			while ((imageCacheSize + imageSize) > max_cache_size) {
				Object lru_key = null;
				int lru_frame = Integer.MAX_VALUE;
				CachedImage lru_image = null;

				for (Enumeration e = resourcePool.keys(); e.hasMoreElements();) {
					// get key
					String key = (String) e.nextElement();
					Object obj;

					if ((obj = resourcePool.get(key)) instanceof CachedImage) {
						CachedImage cachedImage = (CachedImage) obj;
						// Every pooled object gets a frame from addResourceToPool, so this lookup
						// finds one for each CachedImage in the pool.
						int frame = ((Integer) lastUsedFrames.get(obj))
								.intValue();

						if (cachedImage.getType() == ASSET_IMAGE) {
							if (frame <= lru_frame) {
								if (cachedImage.getImage(this, false) != null) {
									lru_image = cachedImage;
									lru_frame = frame;
									lru_key = key;
								}
							}
						}
					}
				}

				if (lru_image != null) {
					if (Log.isDebugEnabled()) {
						if (imageSize > 0)
							Log.debug("\tRemove " + lru_key + " (LRU "
									+ lru_frame
									+ ") from cache because "
									+ imageSize
									+ " would not fit");
						else
							Log.debug("\tRemove " + lru_key + " (LRU "
									+ lru_frame
									+ ") from cache because  80% rule");
					}

					int imgSize = lru_image.getSizeBytes();
					lru_image.freeImage();
					imageCacheSize -= imgSize;
					if (Log.isDebugEnabled()) {
						Log.debug("\tFreed image heap: " + (imgSize / 1024)
								+ "k");
						Log.debug("Image heap: " + (imageCacheSize / 1024)
								+ "k / " + (maxImageCacheSize / 1024)
								+ "k, Total: "
								+ (Runtime.getRuntime().totalMemory() / 1024)
								+ "k/" + (Runtime.getRuntime().freeMemory() / 1024)
								+ "k");
					}

				} else
					break; // nothing left that can be freed
			}
		}

		// load image
		Image img = loadImage(imageSrc);

		if (img != null) {
			// An image of unknown size adds 0 here, so it never counts against the budget.
			imageCacheSize += imageSize;
			if (Log.isDebugEnabled()) {
				Log.debug("Image heap: " + (imageCacheSize / 1024) + "k / "
						+ (maxImageCacheSize / 1024) + "k, Total: "
						+ (Runtime.getRuntime().totalMemory() / 1024)
						+ "k/" + (Runtime.getRuntime().freeMemory() / 1024)
						+ "k");
			}
			ci.setImage(img);
			lastUsedFrames.put(ci, new Integer(frameCounter));
		}

	}

	public CachedImage getImage(String id) {
		return getImage(id, language, profile);
	}

	public CachedImage getImage(String id, String lang, String prof) {
		return getImage(id, lang, prof, ASSET_IMAGE);
	}

	public CachedImage getImage(String id, int type) {
		return getImage(id, language, profile, type);
	}

	/**
	 * Resolves the id, then looks in the pool under the resolved name. The type argument is used
	 * only when a new CachedImage is created; a pooled entry is returned whatever its type. A new
	 * entry is loaded before it is pooled, so loadCachedImage does not find itself in the eviction
	 * scan.
	 */
	public CachedImage getImage(String id, String lang, String prof, int type) {
		String imageAsset = getResource(id, lang, prof);

		CachedImage ci = (CachedImage) getResourceFromPool(imageAsset);

		if (ci == null) {
			ci = new CachedImage(imageAsset, type);
			loadCachedImage(ci);

			addResourceToPool(imageAsset, ci);
		}

		return ci;
	}

	/**
	 * Charged as 4 bytes per pixel. Example: 1920 x 1080 adds 8,294,400 bytes. removeFromPool
	 * subtracts the same amount when the image is freed.
	 */
	public Image createImage(int width, int height) {
		DVBBufferedImage img = new DVBBufferedImage(width, height);

		addResourceToPool("#BufferedImage" + (numBufferedImages++), img);

		imageCacheSize += (width * height << 2);

		if (Log.isDebugEnabled()) {
			Log.debug("createImage " + width + "x" + height);
			Log.debug("Image heap: " + (imageCacheSize / 1024) + "k / "
					+ (maxImageCacheSize / 1024) + "k");
		}

		return img;
	}

	/**
	 * Keys are lower-cased, so ids that differ only in case share one entry. All three tables are
	 * updated together, and the object is stamped with the current frame as its last use.
	 */
	public void addResourceToPool(String id, Object resObj) {
		if (!caching)
			return;

		if (resObj == null) {
			if (Log.isWarningEnabled())
				Log.warning("tried to add a null object to pool for id " + id);
			return;
		}

		if (Log.isDebugEnabled())
			Log.debug("Add to Pool: " + id + " (" + resObj.getClass() + ")");

		String objId = id.toLowerCase();

		resourcePool.put(objId, resObj);
		poolKeys.put(resObj, objId);
		lastUsedFrames.put(resObj, new Integer(frameCounter));
	}

	/**
	 * A hit re-stamps the object with the current frame, so every get counts as a use for LRU
	 * eviction. The lookup does not check the caching flag.
	 */
	protected Object getResourceFromPool(String id) {
		String objId = id.toLowerCase();
		Object o = resourcePool.get(objId);

		// Touch object now
		if (o != null) {
			lastUsedFrames.put(o, new Integer(frameCounter));
		}

		return o;
	}

	/**
	 * Either id or resObj may be null, and the missing one is looked up in the other table. Each
	 * image type subtracts its own size from imageCacheSize. An ImageStrip instead invalidates its
	 * cached images, which are removed only when recursive is true, and returns without a size
	 * change of its own.
	 */
	private void removeFromPool(String id, Object resObj, boolean recursive) {
		if (!caching)
			return;

		String objId;

		if (id == null)
			objId = (String) poolKeys.get(resObj);
		else
			objId = id.toLowerCase();

		if (resObj == null)
			resObj = resourcePool.get(objId);

		if (Log.isDebugEnabled())
			Log.debug("Removing from Pool: " + objId + " (" + resObj + ")");

		if (objId != null) {
			resourcePool.remove(objId);
		} else {
			if (Log.isErrorEnabled())
				Log.error(resObj + " has no resource pool entry!");
		}

		if (resObj != null) {
			poolKeys.remove(resObj);
			lastUsedFrames.remove(resObj);
		}

		// The strip's images are pooled as separate entries, so they are removed through
		// invalidateResource by object.
		if (resObj instanceof ImageStrip) {
			List images = ((ImageStrip) resObj).getCachedImages();

			for (int i = 0; i < images.size(); i++) {
				invalidateResource(images.get(i), recursive);
			}
			return;
		} else if (resObj instanceof CachedImage) {
			int imgSize;
			CachedImage img = (CachedImage) resObj;
			imgSize = img.getSizeBytes();
			img.freeImage();
			imageCacheSize -= imgSize;
			if (Log.isDebugEnabled()) {
				Log.debug("\tFreed image heap: " + (imgSize / 1024) + "k");
			}

		} else if (resObj instanceof DVBBufferedImage) {
			int imgSize;
			DVBBufferedImage img = (DVBBufferedImage) resObj;
			imgSize = img.getWidth(null) * img.getHeight(null);
			imgSize <<= 2;
			img.dispose();

			imageCacheSize -= imgSize;

			if (Log.isDebugEnabled()) {
				Log.debug("Flushing " + resObj);
				Log.debug("\tFreed image heap: " + (imgSize / 1024) + "k");
			}
		} else if (resObj instanceof Image) {
			int imgSize;
			Image img = (Image) resObj;
			imgSize = img.getWidth(null) * img.getHeight(null);
			imgSize <<= 2;
			img.flush();

			imageCacheSize -= imgSize;

			if (Log.isDebugEnabled()) {
				Log.debug("Flushing " + resObj);
				Log.debug("\tFreed image heap: " + (imgSize / 1024) + "k");
			}
		} else if (resObj instanceof HBackgroundImage) {
			if (Log.isDebugEnabled())
				Log.debug("Flushing " + resObj);

			((HBackgroundImage) resObj).flush();

		} else if (resObj instanceof byte[]) {
			if (Log.isDebugEnabled())
				Log.debug("Freed xml buffer (" + ((byte[]) resObj).length
						/ 1024 + " kBytes " + resObj);
		}

	}

	/**
	 * With deleteResObj false, the invalidate methods only check and log; the resource stays
	 * pooled.
	 */
	public void invalidateResource(String id) {
		invalidateResource(id, false);
	}

	public void invalidateResource(Object resObj) {
		invalidateResource(resObj, false);
	}

	/**
	 * Finds the id through poolKeys, which uses the object's equals and hashCode, and then takes
	 * the id-based path.
	 */
	public void invalidateResource(Object resObj, boolean deleteResObj) {
		String objId;

		if ((objId = (String) poolKeys.get(resObj)) == null) {
			if (Log.isWarningEnabled())
				Log
						.warning("Tried to invalidate uncached resource: "
								+ resObj);
			return;
		}

		invalidateResource(objId, deleteResObj);
	}

	public void invalidateResource(String id, boolean deleteResObj) {
		if (!caching) {
			return;
		}

		String objId = id.toLowerCase();
		Object resObj = resourcePool.get(objId);

		if (resObj == null) {
			if (Log.isWarningEnabled())
				Log.warning("Tried to invalidate uncached resource: " + objId);
			return;
		}

		if (Log.isDebugEnabled())
			Log.debug("Invalidate resource: " + objId + " (" + resObj + ")");

		// Removal happens only when deleteResObj is true. deleteResObj is also passed on as the
		// recursive flag for an ImageStrip's images.
		if (deleteResObj && resObj != null) {
			removeFromPool(objId, resObj, deleteResObj);
		}

	}

	public ImageStrip getImageStrip(String id) throws IOException {
		return getImageStrip(id, 0);
	}

	public ImageStrip getImageStrip(String id, int preload)
			throws IOException {
		return getImageStrip(id, language, profile, preload);
	}

	/**
	 * The pool key always ends in ".stp". Example: "menu/btn" is pooled as "menu/btn.stp", while
	 * the strip itself is built from "menu/btn". preload is used only when the strip is first
	 * created, and initialize runs before pooling.
	 */
	public ImageStrip getImageStrip(String id, String lang, String prof,
			int preload) throws IOException {
		String impath = getResource(id, lang, prof);
		ImageStrip strip;

		String oId = impath.endsWith(".stp") ? impath : impath + ".stp";

		if ((strip = (ImageStrip) getResourceFromPool(oId)) == null) {
			strip = new ImageStrip(impath, this, preload);
			strip.initialize(this);

			addResourceToPool(oId, strip);
		}

		return strip;
	}

	public GraphicFont getGraphicFont(String id) throws Exception {
		return getGraphicFont(id, language, profile);
	}

	/**
	 * If the pool holds another type under this name, the ClassCastException is swallowed. A new
	 * font is then loaded and replaces that entry.
	 */
	public GraphicFont getGraphicFont(String id, String lang, String prof)
			throws Exception {
		String fontName = getResource(id, lang, prof);
		GraphicFont font = null;

		try {
			font = (GraphicFont) getResourceFromPool(fontName);
		} catch (ClassCastException exc) {
		}

		if (font == null) {
			font = new GraphicFont();
			font.load(fontName, this);

			addResourceToPool(fontName, font);
		}

		return font;
	}

	public SComponent getWidgetInstance(String id) {
		return getWidgetInstance(id, false, 0);
	}

	public SComponent getWidgetInstance(String id, boolean loadInBg) {
		return getWidgetInstance(id, loadInBg, 0);
	}

	/**
	 * Resolves through the one-argument getResource, which honours a "lang:prof:id" prefix.
	 * Widgets are not pooled here. With loadInBg true, initialize is skipped and left to the
	 * caller. Any exception is logged and null is returned.
	 */
	public SComponent getWidgetInstance(String id, boolean loadInBg, int preload) {
		String wgtName = getResource(id);

		if (Log.isDebugEnabled())
			Log.debug("AssetManager.getWidgetInstance: " + id + ", Src: "
					+ wgtName);

		SComponent widget = null;
		try {
			widget = SComponent.getInstance(wgtName, this, loadInBg, preload);

			if (!loadInBg)
				widget.initialize(this);

		} catch (Exception e) {
			if (Log.isErrorEnabled())
				Log.error("error while getting widget instance: " + e, e);

			widget = null;
		}

		return widget;
	}

	/**
	 * Needs a class with an accessible no-argument constructor. Failure is logged and null is
	 * returned.
	 */
	public SComponent getWidgetInstanceClass(String classId) {
		SComponent widget = null;
		try {
			Class widgetClass = Class.forName(classId);
			widget = (SComponent) widgetClass.getDeclaredConstructor().newInstance();

		} catch (Exception e) {
			if (Log.isErrorEnabled())
				Log.error("Widget implementation: " + classId + " not found!", e);
		}
		return widget;
	}

	public void invalidateSComponent(SComponent comp) {
		if (!caching)
			return;

		if (comp == null)
			return;

		comp.invalidate();
	}

	public Screen getScreen(String id) throws Exception {
		return getScreen(id, language, profile, null, false);
	}

	public Screen getScreen(String id, Kaleidoscopelet xlet) throws Exception {
		return getScreen(id, language, profile, xlet, false);
	}

	public Screen getScreen(String id, String lang, String prof)
			throws Exception {
		return getScreen(id, lang, prof, null, false);
	}

	public Screen getScreen(String id, boolean forceReload) throws Exception {
		return getScreen(id, language, profile, null, forceReload);
	}

	/**
	 * A forced reload first removes the pooled screen, freeing it, and then builds a new one. Load
	 * or initialize exceptions are only logged, so a partly loaded screen is still pooled. load
	 * receives the raw id, not the resolved name. A cached screen gets prepareFrame before it is
	 * returned.
	 */
	public Screen getScreen(String id, String lang, String prof,
			Kaleidoscopelet xlet, boolean forceReload) throws Exception {
		String scrName = getResource(id, lang, prof);
		Screen scr;

		if ((scr = (Screen) getResourceFromPool(scrName)) == null
				|| forceReload) {
			if (forceReload && scr != null) {
				invalidateResource(scr, true);
			}

			scr = new Screen();
			scr.setXlet(xlet);

			beginLoading(true);
			try {
				scr.load(id, lang, prof, this);
				scr.initialize(this, xlet);
			} catch (Exception exc) {
				if (Log.isErrorEnabled())
					Log.error("Exception while loading/initializing screen: "
							+ exc, exc);
			}
			endLoading();

			addResourceToPool(scrName, scr);
		} else {
			if (scr != null)
				scr.prepareFrame();
		}

		return scr;
	}

	public ActionLibrary getActionLibrary(String id, boolean forceReload) {
		return getActionLibrary(id, language, profile, forceReload);
	}

	/**
	 * A forced reload removes the pooled library before loading. loadLibrary receives the raw id
	 * and the given language and profile, and loading counts as a disc load, so playback is
	 * paused.
	 */
	public ActionLibrary getActionLibrary(String id, String lang, String prof,
			boolean forceReload) {
		String actionLibName = getResource(id, lang, prof);
		ActionLibrary actionLib;

		// If loadLibrary throws, the error is logged and actionLib stays null; addResourceToPool
		// only warns about the null.
		if ((actionLib = (ActionLibrary) getResourceFromPool(actionLibName)) == null
				|| forceReload) {
			if (forceReload && (actionLib != null)) {
				invalidateResource(actionLib, true);
			}

			beginLoading(true);
			try {
				actionLib = ActionLibrary.loadLibrary(id, lang, prof, this);
			} catch (Exception exc) {
				if (Log.isErrorEnabled())
					Log.error("Exception while loading action library: " + exc, exc);
			}
			endLoading();

			if (actionLib != null && Log.isDebugEnabled())
				Log.debug("Loaded ActionLib with: "
						+ actionLib.getActions().size());

			addResourceToPool(actionLibName, actionLib);
		}

		return actionLib;
	}

	/**
	 * Case-insensitive suffix test; for example "A.PNG" is supported. A null name is not.
	 */
	public static boolean isSupportedAsset(String name) {
		if (name == null)
			return false;

		name = name.toLowerCase();

		for (int i = 0; i < supportedExtensions.length; i++) {
			if (name.endsWith(supportedExtensions[i]))
				return true;
		}

		return false;
	}

	/**
	 * Suffix tests on the lower-cased name. .stp counts as an image; any suffix not listed here
	 * gives ASSET_UNKNOWN.
	 */
	public static int getAssetType(String name) {
		if (name == null)
			return ASSET_UNKNOWN;

		name = name.toLowerCase();

		if (name.endsWith(".jpg"))
			return ASSET_IMAGE;
		else if (name.endsWith(".jpeg"))
			return ASSET_IMAGE;
		else if (name.endsWith(".png"))
			return ASSET_IMAGE;
		else if (name.endsWith(".gif"))
			return ASSET_IMAGE;
		else if (name.endsWith(".tga"))
			return ASSET_IMAGE;
		else if (name.endsWith(".wgt"))
			return ASSET_WIDGET;
		else if (name.endsWith(".scr"))
			return ASSET_SCREEN;
		else if (name.endsWith(".mp2"))
			return ASSET_SOUND;
		else if (name.endsWith(".wav"))
			return ASSET_SOUND;
		else if (name.endsWith(".ttf"))
			return ASSET_FONT;
		else if (name.endsWith(".otf"))
			return ASSET_FONT;
		else if (name.endsWith(".gft"))
			return ASSET_FONT;
		else if (name.endsWith(".stp"))
			return ASSET_IMAGE;
		else
			return ASSET_UNKNOWN;
	}

	public void addResource(String id, String language, String profile,
			String value, boolean hidden) {
		addResource(id, language, profile, value, null, hidden, false);
	}

	public void addResource(String id, String language, String profile,
			String value, boolean hidden, boolean template) {
		addResource(id, language, profile, value, null, hidden, template);
	}

	public void addResource(String id, String language, String profile,
			String value, String originalSource, boolean hidden) {
		addResource(id, language, profile, value, originalSource, hidden, false);
	}

	/**
	 * A null language or profile becomes an empty part. Example: lang "en", prof null, id "logo"
	 * gives the key "en//logo", which getResource finds in its language-only step. A later call
	 * for the same key replaces the value but keeps the first originalSource.
	 */
	public void addResource(String id, String lang, String prof, String value,
			String originalSource, boolean hidden, boolean template) {

		// get language
		if (lang == null)
			lang = "";

		// get profile
		if (prof == null)
			prof = "";

		String key = lang + "/" + prof + "/" + id;

		checkInitResources();
		resources.put(key, value);

		if (originalSource != null && originalAssetSources != null) {
			if (!originalAssetSources.containsKey(key))
				originalAssetSources.put(key, originalSource);
		}

		if (hidden) { // add to hidden resources if hidden
			if (!hiddenResources.contains(key))
				hiddenResources.add(key);
		}

		if (template) { // add to assigned templates
			if (!assignedTemplates.contains(key))
				assignedTemplates.add(key);
		}
	}

	public String getResource(String id) {
		int firstSep = id.indexOf(':', id.indexOf("://") + 1);
		if (firstSep >= 0) {
			int secondSep = id.indexOf(':', firstSep + 1);
			if (secondSep >= 0) { // Explicit Sprache/Profil
				String lang = id.substring(0, firstSep);
				String prof = id.substring(firstSep + 1, secondSep);

				return getResource(id.substring(secondSep + 1), lang, prof);
			}
		}

		return getResource(id, language, profile);
	}

	/**
	 * Lookup order: exact language and profile with profile fallbacks, language only, profile only
	 * with fallbacks, unqualified, then any key whose id part equals id. An id with no entry
	 * resolves to itself, so plain paths can be passed directly.
	 */
	public String getResource(String id, String language, String profile) {

		int firstSep = id.indexOf(':', id.indexOf("://") + 1);
		if (firstSep >= 0) {
			int secondSep = id.indexOf(':', firstSep + 1);
			if (secondSep >= 0) { // Explicit Sprache/Profil
				language = id.substring(0, firstSep);
				profile = id.substring(firstSep + 1, secondSep);

				id = id.substring(secondSep + 1);
			}
		}

		String result = null;

		checkInitResources();

		// first test for resource/language/profile/id
		if (language != null && profile != null) {
			result = (String) resources.get(language + "/" + profile + "/" + id);

			// getFallbackProfile returns null for every code without a fallback, which ends the
			// loop.
			String testProfile = profile;
			while (result == null
					&& (testProfile = getFallbackProfile(testProfile)) != null)
				result = (String) resources.get(language + "/" + testProfile
						+ "/" + id);

		}

		// then test for resource/language/id
		if (result == null && language != null) {
			result = (String) resources.get(language + "//" + id);
		}

		// then test for resource/profile/id
		if (result == null && profile != null) {
			result = (String) resources.get("/" + profile + "/" + id);

			String testProfile = profile;
			while (result == null
					&& (testProfile = getFallbackProfile(testProfile)) != null)
				result = (String) resources.get("/" + testProfile
						+ "/" + id);
		}

		// then test for resource/all/id
		if (result == null) {
			result = (String) resources.get("//" + id);
		}

		// test for resources ending with id without qualifiers (eg. spf profile
		// xmlFile)
		if (result == null) {
			// Hashtable enumeration order is unspecified, so when several keys share the id part,
			// any one of them may be chosen.
			Enumeration resourcesEnum = resources.keys();
			while (resourcesEnum.hasMoreElements()) {
				String currentKey = (String) resourcesEnum.nextElement();

				// Keys built by addResource contain two '/' separators, so this takes the id part.
				// Example: "en/hd/menu.xml" gives "menu.xml".
				String testParam = currentKey.substring(currentKey.indexOf("/",
						currentKey.indexOf("/") + 1) + 1);

				if (testParam.equals(id)) {
					result = (String) resources.get(currentKey);
					break;
				}
			}
		}

		if (result == null) {
			result = id;
		}

		return result;
	}

	/**
	 * The key must be in "lang/prof/id" form; an unknown key gives null.
	 */
	public String getOriginalImageSource(String key) {
		return (String) originalAssetSources.get(key);
	}

	public String getOriginalImageSource(String id, String language,
			String profile) {

		// get language
		if (language == null) {
			language = "";
		}

		// get profile
		if (profile == null) {
			profile = "";
		}

		return getOriginalImageSource(language + "/" + profile + "/" + id);
	}

	/**
	 * Linear scan for the first key whose value equals fileName. With several matching keys, the
	 * one returned depends on Hashtable iteration order.
	 */
	public String getIdLanguageProfileFromFileName(String fileName) {
		if (fileName == null)
			return null;

		for (String currentKey : (Set<String>) resources.keySet()) {
			if (fileName.equals(resources.get(currentKey)))
				return currentKey;
		}
		return null;
	}

	/**
	 * Only the code at index 3 of ProfileInformation.PROFILE_CODES has a fallback, the code at
	 * index 0.
	 */
	private static String getFallbackProfile(String profile) {
		if (ProfileInformation.PROFILE_CODES[3].equals(profile))
			return ProfileInformation.PROFILE_CODES[0];

		return null;
	}

	/**
	 * Tests only the exact key, with no fallbacks. Unlike getResource it does not call
	 * checkInitResources, so the table must already exist.
	 */
	public boolean isResourceExisting(String id, String lang, String prof) {
		if (lang == null)
			lang = "";

		if (prof == null)
			prof = "";

		if (resources.get(lang + "/" + prof + "/" + id) != null)
			return true;
		else
			return false;
	}

	/**
	 * getString(source, id) returns id itself on any miss, so result equals id exactly when the
	 * default table lacks the key. result is null only when id is null. The other tables are
	 * resources whose value ends in ".spf", each addressed by the id part of its key. The first
	 * table that gives a different value wins.
	 */
	public String getString(String id) {
		String result = getString(DEFAULT_STRING_TABLE, id);
		if (result == null) {
			result = id;
		} else if (result.equals(id)) {
			Object resourceKeyArray[] = resources.keySet().toArray();
			for (int i = 0; i < resourceKeyArray.length; i++) {
				String currentKey = (String) resourceKeyArray[i];
				if (((String) resources.get(currentKey)).endsWith(".spf")) {
					String tempResult;
					if ((tempResult = getString(currentKey.substring(currentKey
							.indexOf("/", currentKey.indexOf("/") + 1) + 1), id))
							.equals(id)) {
						continue;
					} else {
						result = tempResult;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * The table is pooled under its resolved file name and parsed as UTF-8 by PropertiesLoader. A
	 * missing file or load error returns id and pools nothing, so the load is retried on the next
	 * call.
	 */
	public String getString(String source, String id) {
		Properties props;
		String result;

		String xmlFile = getResource(source);

		if ((props = (Properties) getResourceFromPool(xmlFile)) == null) {
			try {
				InputStream temp = getResourceInputStream(xmlFile);

				if (temp == null)
					return id;

				props = PropertiesLoader.loadProperties(temp, "UTF-8");

			} catch (Exception e) {
				if (Log.isErrorEnabled()) {
					Log.error("Cannot load " + xmlFile, e);
				}
				return id;
			}

			addResourceToPool(xmlFile, props);
		}

		if (id != null) {
			result = props.getProperty(id);
			if (result == null)
				result = id;

			return result;
		} else
			return id;

	}

	/**
	 * The source name is used as given, without getResource. Properties.load reads the stream as
	 * ISO-8859-1. A missing stream makes load throw, which returns null.
	 */
	public Properties getStringProperties(String source, boolean forceReload) {
		Properties props;

		if ((props = (Properties) getResourceFromPool(source)) == null
				|| forceReload) {
			props = new Properties();
			try {
				props.load(getResourceInputStream(source));
			} catch (Exception e) {
				if (Log.isErrorEnabled())
					Log.error("Cannot load " + source, e);
				return null;
			}

			addResourceToPool(source, props);
		}

		return props;
	}

	public SoundEffect getSoundEffect(String id) throws IOException {
		String lang = getResource(id);

		SoundEffect eff;
		boolean isBroadcastSource = lang.startsWith("bd://");

		if ((eff = (SoundEffect) getResourceFromPool(lang)) == null) {
			if (!isBroadcastSource)
				beginLoading(true);
			try {
				// the pool keeps the sound under its id, so that it is found again
				eff = new SoundEffect(isBroadcastSource ? lang : "file://" + getDiscFilename(lang));
			} catch (Exception e) {
			}
			if (!isBroadcastSource)
				endLoading();

			addResourceToPool(lang, eff);
		}

		return eff;
	}

	/**
	 * Prefetching runs inside a loading bracket, so playback is paused while the sound is read.
	 */
	public void precacheSoundEffect(SoundEffect sound) {
		beginLoading(true);
		sound.prefetch2();
		endLoading();
	}

	public GUIFont getFont(String id, int style, int size) throws IOException {
		return getFont(id, style, size, language, profile);
	}

	/**
	 * Generic fonts are pooled per style and size. Example: item "Tiresias", style 1, size 24
	 * gives the key "tiresias_1_24". A graphic font uses the lower-cased item as its key, the same
	 * key getGraphicFont pools it under. A generic font is created from the raw id, not the
	 * resolved item.
	 */
	public GUIFont getFont(String id, int style, int size, String language,
			String profile) throws IOException {
		String item = getResource(id, language, profile);

		String fName = null;
		GUIFont font = null;

		// getResourceType resolves the name a second time. TYPE_UNKNOWN matches no case, so the
		// method returns null.
		switch (getResourceType(item)) {
		case GUIFont.TYPE_GENERIC: {
			fName = item + "_" + style + "_" + size;
			fName = fName.toLowerCase();
			if (!resourcePool.containsKey(fName))
				font = getGenericFont(style, size, id);
			else
				return (GUIFont) getResourceFromPool(fName);
			break;
		}
		case GUIFont.TYPE_GRAPHIC: {
			try {
				fName = item.toLowerCase();

				if (!resourcePool.containsKey(fName))
					font = getGraphicFont(id, language, profile);
				else
					return (GUIFont) getResourceFromPool(fName);
			} catch (Exception ignored) {
			}
		}
		}

		if (font != null) {
			// add to pool
			addResourceToPool(fName, font);
		}

		return font;
	}

	/**
	 * FontFactory is tried first. Any exception, including one from a null fontFactory, falls back
	 * to java.awt.Font, which treats ffile as a font name.
	 */
	protected GenericFont getGenericFont(int style, int size, String ffile) {
		GenericFont retVal = null;
		try {
			if (Log.isDebugEnabled()) {
				Log.debug("WANT... fontName : " + ffile + "; style : " + style
						+ "; size : " + size);
			}
			if (Log.isTraceEnabled()) {
				Log.trace("fontFactory is now null? : "
						+ (fontFactory == null));
			}

			retVal = new GenericFont(fontFactory.createFont(ffile, style, size));

			if (Log.isTraceEnabled()) {
				Log.trace("Font loaded with fontFactory!");
				Log.trace("font is now null? : " + (retVal == null));
			}
		} catch (Exception e) {
			if (Log.isDebugEnabled()) {
				Log.debug("Creating font without fontFactory!");
			}
			retVal = new GenericFont(new Font(ffile, style, size));
			if (Log.isDebugEnabled()) {
				Log.debug("Font created without fontFactory!");
			}
		}

		return retVal;
	}

	// 0: generic font, 1: graphic font (.gft), -1: lookup failed
	private int getResourceType(String item) {
		// The argument is resolved again; an exception such as one from a null item yields
		// TYPE_UNKNOWN.
		try {
			if (getResource(item).endsWith(".gft"))
				return GUIFont.TYPE_GRAPHIC;
			else
				return GUIFont.TYPE_GENERIC;
		} catch (Exception exc) {
		}

		return GUIFont.TYPE_UNKNOWN;
	}

	public String getLanguage() {
		return language;
	}

	public String getProfile() {
		return profile;
	}

	/**
	 * Drops the text up to and including the second '_', or the first if there is only one.
	 * Examples: "a_b_c_d.png" gives "c_d.png", "a_b.png" gives "b.png", and "logo.png" is
	 * unchanged.
	 */
	public static String getNameFromFilename(String filename) {
		int suffixBegin;
		if ((suffixBegin = filename.indexOf("_")) >= 0) {
			int suffixEnd;
			if ((suffixEnd = filename.indexOf("_", suffixBegin + 1)) >= 0) {
				return filename.substring(suffixEnd + 1);
			} else {
				return filename.substring(suffixBegin + 1);
			}
		} else {
			return filename;
		}
	}

	public void setLoadProgressListener(LoadProgressListener l) {
		this.loadProgressListener = l;
	}

	/**
	 * prepareInput is honoured only on the outermost call, so a nested call cannot pause playback
	 * that an outer call left running. Each call must be matched by exactly one endLoading.
	 */
	private void beginLoading(boolean prepareInput) {

		synchronized (this) {
			if (loadDepth == 0) {
				// first
				if (Log.isDebugEnabled())
					Log.debug("**** START LOADING ");

				if (prepareInput)
					checkPlaybackPaused();

				if (loadProgressListener != null)
					loadProgressListener.startLoading();
			}

			loadDepth++;
		}
	}

	/**
	 * Restores playback only when the outermost load ends. If nothing was paused, restoreRate is 0
	 * and restorePlayback changes nothing.
	 */
	private void endLoading() {
		synchronized (this) {
			loadDepth--;

			if (loadDepth == 0) {
				// last, deliver.
				if (Log.isDebugEnabled())
					Log.debug("**** STOP LOADING ");

				if (loadProgressListener != null)
					loadProgressListener.stopLoading();

				restorePlayback();
			}
		}
	}

	public XMLParser getXMLParser(String xmlFile) {
		return getXMLParser(xmlFile, null, null);
	}

	public XMLParser getXMLParser(String xmlFile, boolean reload) {
		return getXMLParser(xmlFile, null, null, reload);
	}

	public XMLParser getXMLParser(String xmlFile, String language, String profile) {
		return getXMLParser(xmlFile, language, profile, false);
	}

	/**
	 * In cached mode the whole file is read into a byte[] pooled under the resolved name plus
	 * ".buffer". Later calls get a new ByteArrayInputStream over the same array. endLoading runs
	 * on the missing-file path and in the finally block, keeping loadDepth balanced. An
	 * IOException yields null. When caching is off the buffer is not pooled, so the file is read
	 * again on each call.
	 */
	private InputStream openCachedStream(String filename, boolean cached) {
		if (cached) {
			try {
				filename = getResource(filename);

				byte[] buffer;

				String bufferId = filename + ".buffer";

				if ((buffer = (byte[]) getResourceFromPool(bufferId)) == null) {
					beginLoading(true);

					InputStream in = getResourceInputStream(filename);
					if (in == null) {
						buffer = null;
						endLoading();
					} else {
						in = new BufferedInputStream(in);
						ByteArrayOutputStream buffOut = new ByteArrayOutputStream();
						int act;

						try {
							while ((act = in.read(copyBuffer)) != -1)
								buffOut.write(copyBuffer, 0, act);

							in.close();
						} finally {
							endLoading();
						}

						buffer = buffOut.toByteArray();

						addResourceToPool(bufferId, buffer);
					}
				} else if (Log.isDebugEnabled())
					Log.debug("    (cached)");

				if (buffer == null)
					return null;

				return new ByteArrayInputStream(buffer);

			} catch (IOException e) {
			}

			return null; // error occurred
		} else
			return getResourceInputStream(filename);
	}

	/**
	 * Example: "/menus/main.xml" is looked up in the file map as "menus/main.xml". If a mapped
	 * binary can be opened, BinaryParser reads it; otherwise SimpleParser reads the XML as UTF-8.
	 * null means neither could be opened.
	 */
	public XMLParser getXMLParser(String xmlFile, String language,
			String profile, boolean cached) {
		xmlFile = getResource(xmlFile, language, profile);

		String filename = xmlFile;
		if (filename.startsWith("/"))
			filename = filename.substring(1);

		String binary = null;

		InputStream in;

		if (fileMapping != null)
			binary = fileMapping.getProperty(filename);

		// try to load binary
		if ((binary != null) && (in = openCachedStream(binary, cached)) != null) {
			if (Log.isDebugEnabled()) {
				Log.debug("Load Binary: " + binary + ", Free/TotalMem: "
								+ (Runtime.getRuntime().freeMemory() / 1024)
								+ "k/"
								+ (Runtime.getRuntime().totalMemory() / 1024)
								+ "k");
			}

			in = new BufferedInputStream(in);

			return new BinaryParser(in);
		}

		if ((in = openCachedStream(xmlFile, cached)) != null) {
			try {
				if (Log.isDebugEnabled()) {
					Log.debug("Load XML: " + xmlFile + ", Free/TotalMem: "
									+ (Runtime.getRuntime().freeMemory() / 1024)
									+ "k/"
									+ (Runtime.getRuntime().totalMemory() / 1024)
									+ "k");
				}

				in = new BufferedInputStream(in);

				return new SimpleParser(new InputStreamReader(in, "UTF-8"));
			} catch (UnsupportedEncodingException e) { // utf-8 hard coded as
														// default
				throw new RuntimeException(e.getMessage());
			}

		} else
			return null;

	}

	/**
	 * Frees every buffer pooled by openCachedStream; later cached parsers read their files again.
	 */
	public void freeXMLBuffers() {
		for (Enumeration e = resourcePool.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();

			if (key.endsWith(".buffer"))
				removeFromPool(key, null, true);
		}
	}

	/**
	 * Screens are pooled under their resolved names, so only screens whose names end in ".scr" are
	 * freed.
	 */
	public void freeScreens() {
		for (Enumeration e = resourcePool.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();

			if (key.endsWith(".scr"))
				removeFromPool(key, null, true);
		}
	}

	/**
	 * The pool holds lower-cased keys and the argument is not lower-cased, so a mixed-case name
	 * never matches.
	 */
	public boolean fontExists(String res) {
		return resourcePool.containsKey(res);
	}

	protected boolean overwriteProfileInformation() {
		return true;
	}

	/**
	 * Pooled images are not evicted here; the new limit applies from the next loadCachedImage.
	 */
	public void setMaxImageCacheSize(int i) {
		maxImageCacheSize = i;
	}

	public boolean isDesignTime() {
		return false;
	}

	/**
	 * Pooled under the resolved name plus "background.". Playback is paused directly rather than
	 * through beginLoading, so the depth count and the progress listener are not involved. The
	 * background device is reserved only for the load call and released right after.
	 */
	public HBackgroundImage getBackgroundImage(String path) {
		String realpath = getResource(path);
		String poolKey = realpath + "background.";
		Object o;
		HBackgroundImage backImg = (o = getResourceFromPool(poolKey)) instanceof HBackgroundImage ? (HBackgroundImage) o
				: null;

		if (backImg == null) {
			checkPlaybackPaused();

			HBackgroundDevice hbgDevice = HScreen.getDefaultHScreen()
					.getDefaultHBackgroundDevice();
			hbgDevice.reserveDevice(this);

			backImg = new HBackgroundImage(getDiscFilename(realpath));

			backImg.load(this);

			if (Log.isDebugEnabled())
				Log.debug("Loading " + path + " complete.");

			hbgDevice.releaseDevice();

			restorePlayback();

			addResourceToPool(poolKey, backImg);
		}

		return backImg;
	}

	/**
	 * Runs only at trace level. It lists the loaded ASSET_IMAGE entries with their
	 * images.properties size and last-used frame.
	 */
	public void dumpImageCacheState() {
		if (Log.isTraceEnabled()) {
			Log.trace("===== AssetManager ImageCache =====");

			Log.trace("========= " + (imageCacheSize / 1024) + "k / "
					+ (maxImageCacheSize / 1024) + "k ======");

			for (Enumeration e = resourcePool.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				Object o = resourcePool.get(key);

				if (o instanceof CachedImage) {
					CachedImage img = (CachedImage) o;
					int lru = ((Integer) lastUsedFrames.get(o)).intValue();

					if (img.getType() == ASSET_IMAGE) {
						if (img.getImage(this, false) != null) {
							int imgSize = getImageSize(key);
							Log.trace(key + " = " + imgSize + ", LRU: " + lru);
						}
					}
				}
			}

			Log.trace("=================================");
		}
	}

	/**
	 * restoreRate is zeroed first so a rate from an earlier pause cannot be restored twice.
	 * Playback is frozen only when a playlist is active and the rate is non-zero; that rate is
	 * kept for restorePlayback.
	 */
	protected void checkPlaybackPaused() {
		VideoPlayer play = VideoPlayer.getInstance();
		restoreRate = 0;

		if (play == null)
			return;

		if (play.getCurrentPlayListNum() >= 0) {
			restoreRate = play.getRate();

			if (restoreRate != 0) {
				if (Log.isDebugEnabled())
					Log.debug("**** PAUSING PLAYBACK FOR I/O ");

				play.freeze();
			}
		}
	}

	/**
	 * Puts the saved rate back and clears it, so a second call does nothing.
	 */
	protected void restorePlayback() {
		VideoPlayer play = VideoPlayer.getInstance();

		if (play == null)
			return;

		if (restoreRate != 0) {
			if (Log.isDebugEnabled())
				Log.debug("**** RESTORING PLAYBACK AFTER I/O ");

			play.setRate(restoreRate);
			restoreRate = 0;
		}
	}

	// BackgroundImageListener

	public void imageLoaded(HBackgroundImageEvent e) {
	}

	/**
	 * Only logs the event id; the pooled HBackgroundImage is kept.
	 */
	public void imageLoadFailed(HBackgroundImageEvent e) {
		if (Log.isDebugEnabled())
			Log.debug("Loading background image failed! " + e.getID());
	}

	// implements ResourceClient

	public void notifyRelease(ResourceProxy proxy) {

	}

	public void release(ResourceProxy proxy) {

	}

	/**
	 * Always agrees, so another client asking for the background device gets it.
	 */
	public boolean requestRelease(ResourceProxy proxy, Object requestData) {
		return true;
	}

	/**
	 * Resolved lazily by openResourceStream and then reused for every classpath lookup.
	 */
	private static Class assetManagerClass;

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers need no
	 * catch.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
