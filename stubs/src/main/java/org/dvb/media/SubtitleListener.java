/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.dvb.media;

import java.util.EventObject;

public interface SubtitleListener extends java.util.EventListener {

	void subtitleStatusChanged(EventObject event);
}
