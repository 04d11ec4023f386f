/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.media;

public class AngleChangeEvent extends java.util.EventObject {

	private static final long serialVersionUID = 1L;

	private int angle;

	public AngleChangeEvent(Object source, int angle) {
		super(source);
		this.angle = angle;
	}

	public int getAngle() {
		return angle;
	}
}
