/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.havi.ui;

import java.awt.Graphics;

/**
 * The background plane under the video and the graphics. It offers a colour configuration and a
 * still image configuration.
 */
public class HBackgroundDevice extends HScreenDevice {

	private HBackgroundConfiguration colorConfiguration = new HBackgroundConfiguration();
	private HStillImageBackgroundConfiguration stillConfiguration = new HStillImageBackgroundConfiguration();
	private HBackgroundConfiguration current = colorConfiguration;

	public HBackgroundConfiguration getBestConfiguration(HBackgroundConfigTemplate template) {
		int still = template.getPreferencePriority(HBackgroundConfigTemplate.STILL_IMAGE);
		if (still == HBackgroundConfigTemplate.REQUIRED || still == HBackgroundConfigTemplate.PREFERRED) {
			return stillConfiguration;
		}
		return colorConfiguration;
	}

	public HBackgroundConfiguration getCurrentConfiguration() {
		return current;
	}

	/**
	 * Only the client that reserved the device may change its configuration.
	 */
	public boolean setBackgroundConfiguration(HBackgroundConfiguration configuration) {
		if (getClient() == null) {
			// This stub throws IllegalStateException when unreserved, where HAVi throws
			// HPermissionDeniedException.
			throw new IllegalStateException("Background device not reserved");
		}
		current = configuration;
		return true;
	}

	/**
	 * Paints the plane as configured, for the launcher's window and for tests.
	 */
	public void paintPlane(Graphics g, int width, int height) {
		current.paint(g, width, height);
	}
}
