package com.lantator.bluray.gui;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.havi.ui.HSceneFactory;

import com.lantator.bluray.AssetManager;

import standin.Launcher;

/**
 * GUIXlet reading its module properties from /config/[module].properties of the test data, so
 * that each test starts with its own first screen and settings.
 */
public class TestXlet extends GUIXlet {

	/**
	 * Static because getModuleProperties ignores its argument and reads this instead, so start
	 * sets it before launching.
	 */
	static String module;

	/**
	 * A pixel of the graphics plane, the first one not transparent in a frame drawn while
	 * loading, and the number of frames drawn in the current loading phase.
	 */
	static int loadingPixelX;
	static int loadingPixelY;
	int loadingPixel;
	int loadingFrames;

	/**
	 * The number of frames drawn.
	 */
	volatile int frames;

	interface Check {
		boolean done();
	}

	/**
	 * Every instance reads the properties of the static module, not of moduleId.
	 */
	protected Properties getModuleProperties(String moduleId, boolean reload) {
		return super.getModuleProperties(module, reload);
	}

	public void updateFrame() {
		super.updateFrame();
		frames++;
		// Frames count as loading frames only while a loading screen is shown or the loading
		// thread runs.
		if (loadingScreen != null || isLoadingThreadRunning()) {
			loadingFrames++;
			// A value of 0 counts as not yet read, so a fully transparent pixel is read again on
			// the next loading frame.
			if (loadingPixel == 0) {
				loadingPixel = HSceneFactory.getInstance().getDefaultHScene().getPlane().getRGB(loadingPixelX, loadingPixelY);
			}
		}
	}

	public void startLoading() {
		// Reset before the loading thread starts, so a frame it draws at once is not lost.
		loadingFrames = 0;
		super.startLoading();
	}

	/**
	 * Loading from a disc takes a while: a loading phase lasts until the loading thread has drawn
	 * a frame (at most ten seconds).
	 */
	public void stopLoading() {
		// At most 1000 waits of 10 ms, 10 s in all; it ends early once a loading frame is drawn or
		// the thread has stopped.
		for (int i = 0; i < 1000 && loadingFrames == 0 && isLoadingThreadRunning(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		super.stopLoading();
	}

	/**
	 * Starts the xlet through the launcher and waits until its first screen is shown.
	 */
	static TestXlet start(String moduleName) throws Exception {
		return start(moduleName, null);
	}

	/**
	 * The same, with the resource index given.
	 */
	static TestXlet start(String moduleName, String index) throws Exception {
		if (index != null) {
			AssetManager.initDefault(index, null);
		}
		module = moduleName;
		// The cast holds because the launcher is given this class's name.
		final TestXlet xlet = (TestXlet) Launcher.start(TestXlet.class.getName(), new String[0]);
		waitFor(new Check() {
			public boolean done() {
				return xlet.getCurrentScreen() != null;
			}
		});
		return xlet;
	}

	/**
	 * Starts the xlet and waits until its first screen has been drawn.
	 */
	public static TestXlet startAndDraw(String moduleName) throws Exception {
		TestXlet xlet = start(moduleName);
		xlet.pauseXlet();
		// The frame is drawn here on the calling thread, so it is complete when start returns.
		xlet.updateFrame();
		return xlet;
	}

	/**
	 * The settings of the player profile.
	 */
	boolean workaround() {
		return controllerWorkaround;
	}

	int sleep() {
		return minSleep;
	}

	String var(String name) {
		return getCommandHandler().getVM().getValue(name);
	}

	/**
	 * Sends a key of the remote and waits until the variable has the value.
	 */
	void keyAndWait(int keyCode, String name, String value) throws InterruptedException {
		Launcher.sendKey(keyCode);
		waitForValue(name, value);
	}

	/**
	 * Waits until the variable has the value.
	 */
	void waitForValue(final String name, final String value) throws InterruptedException {
		waitFor(new Check() {
			public boolean done() {
				// value must not be null; a variable that is not set never matches.
				return value.equals(var(name));
			}

			public String toString() {
				return name + " is " + var(name);
			}
		});
	}

	/**
	 * Waits until the update thread has drawn two more frames, so that what it had been given
	 * before, a key for example, has been handled.
	 */
	void waitForFrames() throws InterruptedException {
		final int drawn = frames;
		waitFor(new Check() {
			public boolean done() {
				// Two frames, because the first may have started before the key was given.
				return frames >= drawn + 2;
			}
		});
	}

	/**
	 * Sends the key; the screen's onKeyPressed action sets $done to its code when it has run.
	 */
	void key(char c) throws InterruptedException {
		// Cleared first, so a $done left by an earlier press of the same key cannot end the wait
		// at once.
		getCommandHandler().getVM().setVar("$done", "");
		keyAndWait(c, "$done", "" + (int) c);
	}

	/**
	 * Waits until $events, where the screen's actions note the events, holds the text.
	 */
	void waitForEvents(final String part) throws InterruptedException {
		waitFor(new Check() {
			public boolean done() {
				return var("$events").indexOf(part) >= 0;
			}

			public String toString() {
				return var("$events");
			}
		});
	}

	static void waitFor(Check check) throws InterruptedException {
		// At most 400 waits of 50 ms, 20 s in all; the check runs once more for the assertion,
		// whose message uses the check's toString.
		for (int i = 0; i < 400 && !check.done(); i++) {
			Thread.sleep(50);
		}
		assertTrue("timed out: " + check, check.done());
	}
}
