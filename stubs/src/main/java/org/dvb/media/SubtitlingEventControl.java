/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.dvb.media;

import javax.media.Control;

public interface SubtitlingEventControl extends Control {

	void addSubtitleListener(SubtitleListener listener);
}
