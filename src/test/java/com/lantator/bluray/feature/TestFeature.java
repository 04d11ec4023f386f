package com.lantator.bluray.feature;

import java.awt.Graphics2D;

import com.lantator.bluray.Feature;
import com.lantator.bluray.Kaleidoscopelet;
import com.lantator.bluray.gui.RenderManager;

/**
 * A feature as a disc supplies one: it draws a green square, counts its frames, and asks the
 * coordinator for a timed event at 0.5 s and a counter of 0.3 s.
 */
public class TestFeature implements Feature, FeatureTimeHandler {

	/**
	 * The instance started last, so tests can reach the feature that the xlet created.
	 */
	public static TestFeature last;

	public Kaleidoscopelet xlet;
	public String[] params;
	public int updates;
	public boolean stopped;
	/**
	 * -1 until the timed event fires.
	 */
	public long eventTime = -1;
	public boolean counted;

	public void setXlet(Kaleidoscopelet xlet) {
		this.xlet = xlet;
	}

	public void startFeature(String[] parameter) {
		last = this;
		params = parameter;
		// 500000000 ns is 0.5 s; the counter runs 300 ms and is forced, so it also fires without
		// playback.
		FeatureTimeCoordinator.getInstance().addEvent(new FeatureTimeEvent(this, 500000000L, null));
		FeatureTimeCoordinator.getInstance().addCounter(new FeatureCounter(this, 300, null, true));
	}

	public void stopFeature() {
		stopped = true;
	}

	public void update(int deltaMillis) {
		updates++;
	}

	public void drawFrame(Graphics2D g, RenderManager renderManager) {
		// An opaque green square of 50 by 50 at 1800, 1000.
		renderManager.fillRect(this, g, 0xff00ff00, 1800, 1000, 50, 50, 256);
	}

	public void handleTimeEvent(FeatureTimeEvent event) {
		eventTime = System.currentTimeMillis();
	}

	public void handleCounter(FeatureCounter counter) {
		counted = true;
	}
}
