/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.dvb.ui;

public class FontNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public FontNotAvailableException() {
		super();
	}

	public FontNotAvailableException(String reason) {
		super(reason);
	}
}
