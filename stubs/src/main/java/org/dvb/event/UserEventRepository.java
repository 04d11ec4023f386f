/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.dvb.event;

import java.util.Vector;

/**
 * A named set of key codes an application wants to receive as user events.
 */
public class UserEventRepository {

	private Vector keys = new Vector();

	public UserEventRepository(String name) {
	}

	public void addKey(int keyCode) {
		keys.addElement(new Integer(keyCode));
	}

	public boolean contains(int keyCode) {
		return keys.contains(new Integer(keyCode));
	}
}
