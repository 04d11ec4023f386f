/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.dvb.media;

public class SubtitleSelectedEvent extends java.util.EventObject {

	private static final long serialVersionUID = 1L;

	public SubtitleSelectedEvent(Object source) {
		super(source);
	}
}
