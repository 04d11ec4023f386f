/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.dvb.ui;

public class FontFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public FontFormatException() {
		super();
	}

	public FontFormatException(String reason) {
		super(reason);
	}
}
