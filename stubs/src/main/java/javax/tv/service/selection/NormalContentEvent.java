/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package javax.tv.service.selection;

public class NormalContentEvent extends ServiceContextEvent {

	private static final long serialVersionUID = 1L;

	public NormalContentEvent(Object source) {
		super(source);
	}
}
