/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.havi.ui;

import org.davic.resources.ResourceClient;

/**
 * A device of the screen that one client at a time may reserve.
 */
public class HScreenDevice {

	private ResourceClient owner;

	public synchronized boolean reserveDevice(ResourceClient client) {
		if (owner == null || owner == client) {
			owner = client;
			return true;
		}
		if (owner.requestRelease(null, null)) {
			owner.release(null);
			owner = client;
			return true;
		}
		return false;
	}

	public synchronized void releaseDevice() {
		owner = null;
	}

	public synchronized ResourceClient getClient() {
		return owner;
	}
}
