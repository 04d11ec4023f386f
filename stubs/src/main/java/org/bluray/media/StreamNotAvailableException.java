/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.media;

public class StreamNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public StreamNotAvailableException() {
		super();
	}

	public StreamNotAvailableException(String reason) {
		super(reason);
	}
}
