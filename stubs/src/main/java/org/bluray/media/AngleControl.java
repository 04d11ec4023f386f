/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.media;

import javax.media.Control;

public interface AngleControl extends Control {

	void addAngleChangeListener(AngleChangeListener listener);

	void selectAngle(int angle) throws InvalidAngleException;

	int getCurrentAngle();
}
