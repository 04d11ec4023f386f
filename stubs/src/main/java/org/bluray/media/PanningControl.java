/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.media;

import javax.media.Control;

public interface PanningControl extends Control {

	void setPosition(float x, float y);
}
