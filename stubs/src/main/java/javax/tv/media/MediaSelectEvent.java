/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package javax.tv.media;

public class MediaSelectEvent extends java.util.EventObject {

	private static final long serialVersionUID = 1L;

	public MediaSelectEvent(Object source) {
		super(source);
	}
}
