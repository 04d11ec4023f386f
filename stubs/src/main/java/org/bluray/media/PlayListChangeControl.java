/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.media;

import javax.media.ClockStartedError;
import javax.media.Control;
import javax.tv.locator.InvalidLocatorException;

import org.bluray.net.BDLocator;

public interface PlayListChangeControl extends Control {

	void selectPlayList(BDLocator locator) throws InvalidPlayListException, InvalidLocatorException, ClockStartedError;
}
