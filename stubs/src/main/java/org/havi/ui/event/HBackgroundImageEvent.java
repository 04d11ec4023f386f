/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.havi.ui.event;

import java.util.EventObject;

public class HBackgroundImageEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public static final int BACKGROUNDIMAGE_LOADED = 1;
	public static final int BACKGROUNDIMAGE_FILE_NOT_FOUND = 2;
	public static final int BACKGROUNDIMAGE_IOERROR = 3;
	public static final int BACKGROUNDIMAGE_INVALID = 4;

	private int id;

	public HBackgroundImageEvent(Object source, int id) {
		super(source);
		this.id = id;
	}

	public int getID() {
		return id;
	}
}
