/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.davic.media;

import javax.tv.locator.Locator;

public class MediaLocator extends javax.media.MediaLocator {

	public MediaLocator(Locator locator) {
		super(locator.toExternalForm());
	}
}
