/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.media;

public class InvalidAngleException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidAngleException() {
		super();
	}

	public InvalidAngleException(String reason) {
		super(reason);
	}
}
