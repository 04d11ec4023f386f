/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.dvb.media;

public class SubtitleNotSelectedEvent extends java.util.EventObject {

	private static final long serialVersionUID = 1L;

	public SubtitleNotSelectedEvent(Object source) {
		super(source);
	}
}
