package com.lantator.bluray;

import com.lantator.bluray.benchmark.Benchmark;
import com.lantator.bluray.benchmark.Profile;
import com.lantator.bluray.benchmark.ProfileLoader;
import com.lantator.bluray.gui.GUIEvent;
import com.lantator.bluray.gui.GUIXlet;
import com.lantator.bluray.gui.IRenderManager;
import com.lantator.bluray.gui.RenderManager;
import com.lantator.bluray.gui.Screen;
import com.lantator.util.PropertiesLoader;
import com.lantator.util.xml.XMLParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.tv.service.SIManager;
import javax.tv.service.selection.ServiceContextFactory;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

import org.bluray.net.BDLocator;
import org.bluray.ti.Title;
import org.bluray.ti.selection.TitleContext;
import org.davic.resources.ResourceClient;
import org.davic.resources.ResourceProxy;
import org.dvb.io.ixc.IxcRegistry;
import org.havi.ui.HBackgroundConfigTemplate;
import org.havi.ui.HBackgroundConfiguration;
import org.havi.ui.HBackgroundDevice;
import org.havi.ui.HBackgroundImage;
import org.havi.ui.HScene;
import org.havi.ui.HSceneFactory;
import org.havi.ui.HScreen;
import org.havi.ui.HStillImageBackgroundConfiguration;

/**
 * Base class of the menu xlets. It sets up the platform (scene, asset manager, render manager,
 * storage, IXC), runs the update loop that calls update and updateFrame once per frame, renders
 * each frame double-buffered through the RenderManager, and drives the features started by
 * scripts.
 */
public abstract class Kaleidoscopelet implements Xlet, Runnable, TopMenuNotifier, ResourceClient {

	/**
	 * The scene size, and the clip set before each draw.
	 */
	public static final int SCREEN_WIDTH = 1920;
	public static final int SCREEN_HEIGHT = 1080;

	/**
	 * The benchmark result kept in the application data area, and the player profiles.
	 */
	private static final String BENCHMARK_FILE = "benchmark.dat";
	private static final String PROFILES_FILE = "/config/profiles.xml";

	/**
	 * The time one frame should take, in milliseconds.
	 */
	private static final int FRAME_TIME = 40;

	/**
	 * The thread of the update loop; null whenever no update loop is running.
	 */
	protected Thread updateThread;

	/**
	 * Player workaround: change playlists by a direct stop and start.
	 */
	protected boolean controllerWorkaround;

	/**
	 * The least time the update loop sleeps after each frame, in milliseconds.
	 */
	protected int minSleep = 5;

	private XletContext context;
	private HScene scene;
	private RenderManager renderManager;
	private HBackgroundDevice backgroundDevice;
	private Hashtable moduleProperties = new Hashtable();
	/**
	 * Keyed by class name, so only one instance of a feature class is updated and drawn.
	 */
	private Hashtable features = new Hashtable();
	private List screenComponents = new Vector();
	private String activeProfileName;

	/**
	 * Written by the update thread and read through getActualElapsedTime.
	 */
	private int actualElapsedTime;

	// frame statistics, measured by the update loop
	private int frames;
	private long frameTimeSum;
	private long updateTimeSum;
	private long drawTimeSum;
	private long statisticsStart;

	public void initXlet(XletContext ctx) throws XletStateChangeException {
		context = ctx;
		SystemInfoManager.getInstance().initialize(ctx);
		AssetManager.initDefault(ctx);
		// background images and sounds are files of the disc
		AssetManager.getDefault().setDiscResourceRoot("${bluray.vfs.root}");

		// The scene must exist before choosePlayerProfile, whose benchmark draws on its graphics,
		// and before the RenderManager that wraps it.
		scene = HSceneFactory.getInstance().getDefaultHScene();
		scene.setSize(SCREEN_WIDTH, SCREEN_HEIGHT);
		AssetManager.getDefault().setComponent(scene);
		renderManager = new RenderManager(scene);

		FileManager.getInstance().initialize();
		// Runs before init, so subclasses already see controllerWorkaround, minSleep and the asset
		// rendering profile.
		choosePlayerProfile();
		try {
			// A failed export is only logged, and the xlet goes on without the notifier.
			IxcRegistry.bind(ctx, TopMenuXlet.TOPMENU_OBJECT, this);
		} catch (Exception e) {
			if (Log.isErrorEnabled())
				Log.error("Kaleidoscopelet: Cannot export the top menu notifier", e);
		}

		initVideoControls();
		initLoadingScreen();
		// Shown before init, so the loading screen is visible while init runs.
		scene.setVisible(true);
		init();
		destroyLoadingScreen();
	}

	public void startXlet() throws XletStateChangeException {
		scene.setVisible(true);
		scene.requestFocus();
		// A null thread means no loop is running. After a pause a new thread is created, and the
		// statistics period starts again.
		if (updateThread == null) {
			statisticsStart = System.currentTimeMillis();
			updateThread = new Thread(this, "Update Thread");
			updateThread.start();
		}
	}

	public void pauseXlet() {
		stopUpdateThread();
	}

	public void destroyXlet(boolean unconditional) throws XletStateChangeException {
		// The loop is stopped first, so no frame runs while the features stop and the scene is
		// disposed.
		stopUpdateThread();
		Enumeration names = features.keys();
		while (names.hasMoreElements()) {
			stopFeature((String) names.nextElement());
		}
		deinit();
		try {
			IxcRegistry.unbind(context, TopMenuXlet.TOPMENU_OBJECT);
		} catch (Exception e) {
		}
		if (backgroundDevice != null) {
			backgroundDevice.releaseDevice();
			backgroundDevice = null;
		}
		if (scene != null) {
			scene.setVisible(false);
			HSceneFactory.getInstance().dispose(scene);
			scene = null;
		}
		if (AssetManager.isInitialized())
			AssetManager.destroyDefault();
	}

	private void stopUpdateThread() {
		Thread t = updateThread;
		// Clearing the field ends the loop, which checks it once per frame. The join waits for at
		// most the current frame and its sleep.
		updateThread = null;
		// Never joins from the update thread itself, which would then wait for itself forever.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * The update loop: measures the time of the last frame, updates the xlet and its features,
	 * draws the frame, then sleeps for the rest of the frame time.
	 */
	public void run() {
		long last = System.currentTimeMillis();
		// The loop runs only while this thread is the registered one, so a stop or a newer thread
		// ends it at the next check.
		while (updateThread == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			// The first frame measures only the short time since run began.
			actualElapsedTime = (int) (start - last);
			last = start;

			// If update throws, updated stays at start, and the whole frame is counted as draw
			// time.
			long updated = start;
			// a failure in one frame is logged, and the next frame goes on
			try {
				update(actualElapsedTime);
				Enumeration e = features.elements();
				while (e.hasMoreElements()) {
					((Feature) e.nextElement()).update(actualElapsedTime);
				}
				updated = System.currentTimeMillis();
				updateFrame();
			} catch (RuntimeException ex) {
				if (Log.isErrorEnabled())
					Log.error("Kaleidoscopelet: Error in frame", ex);
			}
			long drawn = System.currentTimeMillis();

			frames++;
			frameTimeSum += actualElapsedTime;
			updateTimeSum += updated - start;
			drawTimeSum += drawn - updated;

			try {
				// Sleeps for the rest of the 40 ms, but never less than minSleep. A 28 ms frame
				// sleeps 12 ms, and with minSleep 5 a 38 ms or longer frame sleeps 5 ms.
				Thread.sleep(Math.max(minSleep, FRAME_TIME - (drawn - start)));
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Renders one frame: an analysis pass that only records the drawing operations, a paint pass
	 * into the back buffer, the log console, then the changed regions onto the scene.
	 */
	public synchronized void updateFrame() {
		// After destroyXlet the scene is null and nothing is drawn.
		if (scene == null) {
			return;
		}
		Graphics2D g = renderManager.getBufferGraphics();
		renderManager.setAnalysisIteration(true);
		// Every drawFrame of the xlet and of the features runs twice per frame, once per pass.
		drawAll(g);
		renderManager.setAnalysisIteration(false);
		drawAll(g);
		Log.drawConsole(g, renderManager);

		Graphics2D sg = (Graphics2D) scene.getGraphics();
		renderManager.drawBuffer(sg);
		sg.dispose();
	}

	private void drawAll(Graphics2D g) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		drawFrame(g);
		Enumeration e = features.elements();
		while (e.hasMoreElements()) {
			// The clip is reset before each feature, so a clip left by the xlet or by an earlier
			// feature does not cut the next one.
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			((Feature) e.nextElement()).drawFrame(g, renderManager);
		}
	}

	/**
	 * Chooses the player profile: a saved benchmark less than 30 days old, or else a new one,
	 * matched against the profiles of /config/profiles.xml by vendor, rendering and processing.
	 * The settings of the profile chosen set the controller workaround, the least sleep of the
	 * update loop and the rendering profile of the assets.
	 */
	private void choosePlayerProfile() {
		AssetManager am = AssetManager.getDefault();
		File saved = new File(SystemInfoManager.getInstance().getAppDataAreaPath(), BENCHMARK_FILE);
		Profile measured = null;
		try {
			// Any failure, such as a missing or unreadable file, leads to a new benchmark.
			measured = new Profile(new FileInputStream(saved));
		} catch (Exception e) {
			if (Log.isInfoEnabled())
				Log.info("Kaleidoscopelet: No saved benchmark: " + e.getMessage());
		}
		if (measured == null) {
			ProfileInformation pi = new Benchmark(scene.getGraphics(), am.createImage(Benchmark.BENCHMARK_IMAGE_SIZE,
					Benchmark.BENCHMARK_IMAGE_SIZE)).run(scene);
			measured = new Profile();
			measured.name = ProfileInformation.PROFILE_NAMES[pi.getRenderingProfile()];
			measured.settings.put(ProfileLoader.SETTING_RENDERPROFILE, ProfileInformation.PROFILE_CODES[pi.getRenderingProfile()]);
			measured.settings.put(ProfileLoader.SETTING_PROCESSINGPROFILE, ProfileInformation.PROFILE_CODES[pi.getProcessingProfile()]);
			measured.settings.put(ProfileLoader.SETTING_RENDERPATH, "" + pi.bestRenderPath);
		}

		// The measured profile is kept when there is no profiles file, no profile matches, or
		// parsing fails.
		Profile active = measured;
		XMLParser parser = am.getXMLParser(PROFILES_FILE);
		if (parser != null) {
			ProfileLoader loader = new ProfileLoader();
			loader.setIndicator(ProfileLoader.INDICATOR_VENDOR, System.getProperty("java.vendor"));
			loader.setIndicator(ProfileLoader.INDICATOR_RENDERPERFORMANCE, (String) measured.settings.get(ProfileLoader.SETTING_RENDERPROFILE));
			loader.setIndicator(ProfileLoader.INDICATOR_PROCESSINGPERFORMANCE, (String) measured.settings.get(ProfileLoader.SETTING_PROCESSINGPROFILE));
			try {
				parser.parse(loader);
				Profile best = loader.getBestMatch();
				if (best != null) {
					active = best;
				}
			} catch (Exception e) {
				if (Log.isErrorEnabled())
					Log.error("Kaleidoscopelet: Cannot read " + PROFILES_FILE, e);
			}
			// Released after a parse failure too.
			parser.releaseStream();
		}
		activeProfileName = active.name;

		Hashtable settings = new Hashtable(measured.settings);
		// The settings of the matched profile override the measured ones. Measured keys the
		// profile lacks, such as the render path, stay.
		settings.putAll(active.settings);
		controllerWorkaround = "true".equals(settings.get(ProfileLoader.SETTING_CONTROLLERWORKAROUND));
		// minSleep keeps its default of 5 unless the setting is given.
		if (settings.get(ProfileLoader.SETTING_MINSLEEP) != null) {
			minSleep = Integer.parseInt((String) settings.get(ProfileLoader.SETTING_MINSLEEP));
		}
		// An override of the render profile takes precedence over the render profile itself.
		String rendering = (String) settings.get(ProfileLoader.SETTING_OVERRIDE_RENDERPROFILE);
		if (rendering == null) {
			rendering = (String) settings.get(ProfileLoader.SETTING_RENDERPROFILE);
		}
		if (rendering != null && am.overwriteProfileInformation()) {
			am.setProfile(rendering);
		}
		if (Log.isInfoEnabled())
			Log.info("Kaleidoscopelet: Player profile " + activeProfileName + " " + settings);

		if (!"true".equals(settings.get(ProfileLoader.SETTING_NO_APP_DATA_ACCESS))) {
			try {
				// The measured benchmark is saved, not the matched profile, also when it was just
				// read from the file.
				measured.save(new FileOutputStream(saved));
			} catch (Exception e) {
				if (Log.isErrorEnabled())
					Log.error("Kaleidoscopelet: Cannot save the benchmark", e);
			}
		}
	}

	/**
	 * Writes the frame timing measured by the update loop to the log.
	 */
	protected void logFrameStatistics() {
		if (Log.isInfoEnabled()) {
			// Both are at least 1, so there is no division by zero. 250 frames in 10 s give 25
			// fps, in integer division.
			long seconds = Math.max(1, (System.currentTimeMillis() - statisticsStart) / 1000);
			int n = Math.max(1, frames);
			Log.info("Frames: " + frames + " (" + (frames / seconds) + " fps)");
			Log.info("Frame time: " + (frameTimeSum / n) + " ms, update: " + (updateTimeSum / n) + " ms, draw: "
					+ (drawTimeSum / n) + " ms");
		}
	}

	protected XletContext getContext() {
		return context;
	}

	protected void addKeyListener(KeyListener l) {
		scene.addKeyListener(l);
	}

	protected void removeKeyListener(KeyListener l) {
		scene.removeKeyListener(l);
	}

	/**
	 * Loads the module properties from /config/[moduleId].properties (UTF-8). They are kept, and
	 * read again when reload is set. A missing file gives empty properties.
	 */
	protected Properties getModuleProperties(String moduleId, boolean reload) {
		Properties props = (Properties) moduleProperties.get(moduleId);
		if (props != null && !reload) {
			return props;
		}
		props = new Properties();
		InputStream in = getClass().getResourceAsStream("/config/" + moduleId + ".properties");
		if (in != null) {
			try {
				// A read failure leaves props empty, and the empty set is kept until a reload.
				props = PropertiesLoader.loadProperties(in);
			} catch (Exception e) {
				if (Log.isErrorEnabled())
					Log.error("Kaleidoscopelet: Cannot read the properties of " + moduleId, e);
			} finally {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		moduleProperties.put(moduleId, props);
		return props;
	}

	protected IRenderManager getRenderManager() {
		return renderManager;
	}

	protected List getScreenComponents() {
		return screenComponents;
	}

	/**
	 * The colour keys of this player already give the codes of the A, B, C and D keys.
	 */
	public int mapColorKeyCode(int keyCode) {
		return keyCode;
	}

	/**
	 * The measured time of the current frame, in milliseconds.
	 */
	public int getActualElapsedTime() {
		return actualElapsedTime;
	}

	/**
	 * Starts a title of the disc. apId names the disc, null for the current one; isActive
	 * restarts the title when it is the current one.
	 */
	public void selectTitle(String apId, int title, boolean isActive) {
		try {
			TitleContext tc = (TitleContext) ServiceContextFactory.getInstance().getServiceContext(context);
			Title t = (Title) SIManager.createInstance().getService(new BDLocator(apId, title, -1));
			tc.start(t, isActive);
		} catch (Exception e) {
			if (Log.isErrorEnabled())
				Log.error("Kaleidoscopelet: Cannot select title " + title, e);
		}
	}

	/**
	 * Creates the Feature class named className, hands it this xlet and the parameters and
	 * starts it. It then gets update and drawFrame calls every frame.
	 */
	public void startFeature(String className, String[] params) {
		try {
			// Needs a public no-argument constructor.
			Feature feature = (Feature) Class.forName(className).newInstance();
			feature.setXlet(this);
			feature.startFeature(params);
			// Registered only after startFeature returns, so a feature that throws while starting
			// is never updated or drawn.
			features.put(className, feature);
		} catch (Exception e) {
			if (Log.isErrorEnabled())
				Log.error("Kaleidoscopelet: Cannot start feature " + className, e);
		}
	}

	public void stopFeature(String className) {
		// A null or unknown name does nothing.
		Feature feature = className == null ? null : (Feature) features.remove(className);
		if (feature != null) {
			feature.stopFeature();
		}
	}

	private HBackgroundConfiguration reserveBackground(boolean stillImage) {
		HBackgroundDevice device = HScreen.getDefaultHScreen().getDefaultHBackgroundDevice();
		// When the device cannot be reserved, null is returned and backgroundDevice is left
		// unchanged.
		if (!device.reserveDevice(this)) {
			return null;
		}
		backgroundDevice = device;
		HBackgroundConfigTemplate template = new HBackgroundConfigTemplate();
		template.setPreference(HBackgroundConfigTemplate.STILL_IMAGE,
				stillImage ? HBackgroundConfigTemplate.REQUIRED : HBackgroundConfigTemplate.DONT_CARE);
		HBackgroundConfiguration config = device.getBestConfiguration(template);
		try {
			device.setBackgroundConfiguration(config);
		} catch (Exception e) {
			if (Log.isErrorEnabled())
				Log.error("Kaleidoscopelet: Cannot configure the background", e);
		}
		return config;
	}

	/**
	 * Shows an image on the background plane; null clears it.
	 */
	public void setBackgroundImage(HBackgroundImage image) {
		// If reservation fails, config is null, the instanceof test fails and nothing is shown.
		HBackgroundConfiguration config = reserveBackground(image != null);
		try {
			if (config instanceof HStillImageBackgroundConfiguration) {
				((HStillImageBackgroundConfiguration) config).displayImage(image);
			}
		} catch (Exception e) {
			if (Log.isErrorEnabled())
				Log.error("Kaleidoscopelet: Cannot show the background image", e);
		}
	}

	/**
	 * Fills the background plane with an RGB colour.
	 */
	public void setBackgroundColor(int rgb) {
		// Reuses the device already reserved. If a new reservation fails, config is null, and the
		// exception that follows is caught and logged.
		HBackgroundConfiguration config = backgroundDevice != null ? backgroundDevice.getCurrentConfiguration()
				: reserveBackground(false);
		try {
			config.setColor(new Color(rgb));
		} catch (Exception e) {
			if (Log.isErrorEnabled())
				Log.error("Kaleidoscopelet: Cannot set the background colour", e);
		}
	}

	/**
	 * Adapts the xlet to a new video resolution. With a transparent video overlay the graphics
	 * are cleared, so the video shows through; the current screen gets onResolutionChanged.
	 */
	public void setupVideoResolution(int width, int height, boolean maintainAspect, boolean showTransparentVideoOverlay) {
		if (showTransparentVideoOverlay) {
			// Marks the whole screen as changed, so the next frame redraws all of it.
			renderManager.addBufferDirtyRegion(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
		if (this instanceof GUIXlet) {
			Screen screen = ((GUIXlet) this).getCurrentScreen();
			if (screen != null) {
				screen.queueEvent(new GUIEvent(screen, GUIEvent.RESOLUTION_CHANGED, new String[] {width + "", height + ""}, false));
			}
		}
	}

	/**
	 * The name of the player profile in use: the profile matched, or else the benchmark's.
	 */
	public String getActiveProfileName() {
		return activeProfileName;
	}

	// implements ResourceClient

	public boolean requestRelease(ResourceProxy proxy, Object requestData) {
		// Never gives the background device up on request.
		return false;
	}

	public void release(ResourceProxy proxy) {
		// The device has been taken away, so the next background call reserves it again.
		backgroundDevice = null;
	}

	public void notifyRelease(ResourceProxy proxy) {
		backgroundDevice = null;
	}

	public abstract void initVideoControls();

	public abstract void initLoadingScreen();

	/**
	 * Called from initXlet while the loading screen is shown.
	 */
	public abstract void init();

	public abstract void destroyLoadingScreen();

	public abstract void deinit();

	public abstract void drawFrame(Graphics2D g);

	/**
	 * Called on the update thread before the features are updated, with the measured time of the
	 * frame.
	 */
	public abstract void update(int elapsedMs);
}
