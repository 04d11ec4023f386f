/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.ti;

public class DiscInsertedEvent extends DiscStatusEvent {

	private static final long serialVersionUID = 1L;

	public DiscInsertedEvent(Object source) {
		super(source);
	}
}
