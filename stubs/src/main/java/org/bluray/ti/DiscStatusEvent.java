/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.ti;

public class DiscStatusEvent extends java.util.EventObject {

	private static final long serialVersionUID = 1L;

	public DiscStatusEvent(Object source) {
		super(source);
	}
}
