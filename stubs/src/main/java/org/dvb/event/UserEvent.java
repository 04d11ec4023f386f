/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.dvb.event;

import java.util.EventObject;

public class UserEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public static final int UEF_KEY_EVENT = 1;

	private int family;
	private int type;
	private int code;
	private int modifiers;
	private long when;

	public UserEvent(Object source, int family, int type, int code, int modifiers, long when) {
		super(source);
		this.family = family;
		this.type = type;
		this.code = code;
		this.modifiers = modifiers;
		this.when = when;
	}

	public int getFamily() {
		return family;
	}

	public int getType() {
		return type;
	}

	public int getCode() {
		return code;
	}

	public int getModifiers() {
		return modifiers;
	}

	public long getWhen() {
		return when;
	}
}
