/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.dvb.event;

import java.util.Vector;

/**
 * Hands the keys of the remote that applications registered for to their listeners.
 */
public class EventManager {

	private static EventManager instance = new EventManager();

	private Vector listeners = new Vector();
	private Vector repositories = new Vector();

	private EventManager() {
	}

	public static EventManager getInstance() {
		return instance;
	}

	public synchronized void addUserEventListener(UserEventListener listener, UserEventRepository repository) {
		listeners.addElement(listener);
		repositories.addElement(repository);
	}

	/**
	 * Called by the stand-in player for a key press: every listener whose repository holds the
	 * key gets a user event. Returns true if one did.
	 */
	public boolean deliver(int keyCode) {
		UserEvent event = new UserEvent(this, keyCode);
		Object[] l;
		Object[] r;
		synchronized (this) {
			l = listeners.toArray();
			r = repositories.toArray();
		}
		boolean delivered = false;
		for (int i = 0; i < l.length; i++) {
			if (((UserEventRepository) r[i]).contains(keyCode)) {
				((UserEventListener) l[i]).userEventReceived(event);
				delivered = true;
			}
		}
		return delivered;
	}
}
