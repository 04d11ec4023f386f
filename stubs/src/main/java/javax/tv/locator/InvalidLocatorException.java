/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package javax.tv.locator;

public class InvalidLocatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLocatorException() {
		super();
	}

	public InvalidLocatorException(String reason) {
		super(reason);
	}
}
