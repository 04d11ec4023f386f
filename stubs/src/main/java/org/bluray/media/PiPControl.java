/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.media;

import org.dvb.media.VideoPresentationControl;

public interface PiPControl extends VideoPresentationControl {

	void addPiPStatusListener(PiPStatusListener listener);

	void setDisplay(boolean on);

	boolean getDisplay();

	void selectStreamNumber(int num) throws StreamNotAvailableException;

	int getCurrentStreamNumber();

	void setFullScreen(boolean on);
}
