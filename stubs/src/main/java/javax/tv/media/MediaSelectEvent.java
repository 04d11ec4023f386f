/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package javax.tv.media;

import javax.tv.locator.Locator;

public class MediaSelectEvent extends java.util.EventObject {

	private static final long serialVersionUID = 1L;

	private Locator[] selection;

	public MediaSelectEvent(Object source, Locator[] selection) {
		super(source);
		this.selection = selection;
	}

	public Locator[] getSelection() {
		return selection;
	}
}
