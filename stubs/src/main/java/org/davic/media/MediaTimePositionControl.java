/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.davic.media;

import javax.media.Control;
import javax.media.Time;

public interface MediaTimePositionControl extends Control {

	Time setMediaTimePosition(Time mediaTime);
}
