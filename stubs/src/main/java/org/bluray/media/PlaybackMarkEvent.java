/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.media;

public class PlaybackMarkEvent extends java.util.EventObject {

	private static final long serialVersionUID = 1L;

	private int mark;

	public PlaybackMarkEvent(Object source, int mark) {
		super(source);
		this.mark = mark;
	}

	public int getMark() {
		return mark;
	}
}
