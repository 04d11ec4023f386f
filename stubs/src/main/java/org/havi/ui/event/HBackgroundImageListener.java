/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.havi.ui.event;

public interface HBackgroundImageListener extends java.util.EventListener {

	void imageLoaded(HBackgroundImageEvent e);

	void imageLoadFailed(HBackgroundImageEvent e);
}
