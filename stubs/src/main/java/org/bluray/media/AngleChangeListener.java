/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.media;

public interface AngleChangeListener extends java.util.EventListener {

	void angleChange(AngleChangeEvent event);
}
