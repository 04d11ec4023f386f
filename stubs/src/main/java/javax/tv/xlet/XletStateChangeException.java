/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package javax.tv.xlet;

public class XletStateChangeException extends Exception {

	private static final long serialVersionUID = 1L;

	public XletStateChangeException() {
		super();
	}

	public XletStateChangeException(String reason) {
		super(reason);
	}
}
