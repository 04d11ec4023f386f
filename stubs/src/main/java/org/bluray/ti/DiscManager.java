/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.ti;

import java.util.Vector;

/**
 * Knows the current disc and tells the listeners when a disc is inserted or ejected.
 */
public class DiscManager {

	private static DiscManager instance = new DiscManager();

	private Disc currentDisc;
	private Vector listeners = new Vector();

	private DiscManager() {
	}

	public static DiscManager getDiscManager() {
		return instance;
	}

	public Disc getCurrentDisc() {
		return currentDisc;
	}

	public void addDiscStatusEventListener(DiscStatusListener listener) {
		listeners.addElement(listener);
	}

	/**
	 * Makes the disc with this id current, then posts a DiscInsertedEvent.
	 */
	public void insert(final String id) {
		currentDisc = new Disc() {
			public String getId() {
				return id;
			}
		};
		post(new DiscInsertedEvent(this));
	}

	/**
	 * Removes the current disc, then posts a DiscEjectedEvent.
	 */
	public void eject() {
		currentDisc = null;
		post(new DiscEjectedEvent(this));
	}

	private void post(DiscStatusEvent event) {
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++) {
			((DiscStatusListener) l[i]).receiveDiscStatusEvent(event);
		}
	}
}
