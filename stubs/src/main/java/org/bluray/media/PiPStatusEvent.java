/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.media;

public class PiPStatusEvent extends java.util.EventObject {

	private static final long serialVersionUID = 1L;

	private boolean available;

	public PiPStatusEvent(Object source, boolean available) {
		super(source);
		this.available = available;
	}

	public boolean isPiPAvailable() {
		return available;
	}
}
