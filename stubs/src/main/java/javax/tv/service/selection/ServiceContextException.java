/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package javax.tv.service.selection;

public class ServiceContextException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceContextException() {
		super();
	}

	public ServiceContextException(String reason) {
		super(reason);
	}
}
