/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.havi.ui;

import java.util.Hashtable;

public class HBackgroundConfigTemplate {

	public static final int REQUIRED = 1;
	public static final int PREFERRED = 2;
	public static final int DONT_CARE = 3;

	public static final int STILL_IMAGE = 11;

	private Hashtable preferences = new Hashtable();

	public void setPreference(int preference, int priority) {
		preferences.put(new Integer(preference), new Integer(priority));
	}

	public int getPreferencePriority(int preference) {
		Integer priority = (Integer) preferences.get(new Integer(preference));
		return priority == null ? DONT_CARE : priority.intValue();
	}
}
