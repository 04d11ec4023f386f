/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.media;

public class InvalidPlayListException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidPlayListException() {
		super();
	}

	public InvalidPlayListException(String reason) {
		super(reason);
	}
}
