/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.dvb.event;

import java.util.EventObject;

public class UserEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int code;

	public UserEvent(Object source, int code) {
		super(source);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
