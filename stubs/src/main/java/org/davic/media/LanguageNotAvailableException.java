/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.davic.media;

public class LanguageNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public LanguageNotAvailableException() {
		super();
	}

	public LanguageNotAvailableException(String reason) {
		super(reason);
	}
}
