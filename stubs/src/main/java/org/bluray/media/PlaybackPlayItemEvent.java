/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.media;

public class PlaybackPlayItemEvent extends java.util.EventObject {

	private static final long serialVersionUID = 1L;

	private int playItem;

	public PlaybackPlayItemEvent(Object source, int playItem) {
		super(source);
		this.playItem = playItem;
	}

	public int getPlayItem() {
		return playItem;
	}
}
