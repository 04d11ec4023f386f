/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.davic.media;

import javax.media.Controller;
import javax.media.ControllerEvent;

public class MediaPresentedEvent extends ControllerEvent {

	private static final long serialVersionUID = 1L;

	public MediaPresentedEvent(Controller source) {
		super(source);
	}
}
