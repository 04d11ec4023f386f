/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package javax.tv.service.selection;

public class ServiceContextEvent extends java.util.EventObject {

	private static final long serialVersionUID = 1L;

	public ServiceContextEvent(Object source) {
		super(source);
	}
}
