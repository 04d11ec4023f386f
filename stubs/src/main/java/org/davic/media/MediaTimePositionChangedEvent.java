/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.davic.media;

import javax.media.Controller;
import javax.media.RestartingEvent;
import javax.media.Time;

public class MediaTimePositionChangedEvent extends RestartingEvent {

	private static final long serialVersionUID = 1L;

	public MediaTimePositionChangedEvent(Controller source, int previous, int current, int target, Time mediaTime) {
		super(source, previous, current, target, mediaTime);
	}
}
