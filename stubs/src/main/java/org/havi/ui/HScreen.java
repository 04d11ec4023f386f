/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.havi.ui;

public class HScreen {

	private static HScreen instance = new HScreen();

	private HBackgroundDevice backgroundDevice = new HBackgroundDevice();

	private HScreen() {
	}

	public static HScreen getDefaultHScreen() {
		return instance;
	}

	public HBackgroundDevice getDefaultHBackgroundDevice() {
		return backgroundDevice;
	}
}
