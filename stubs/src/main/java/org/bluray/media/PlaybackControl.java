/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.media;

import javax.media.Control;

public interface PlaybackControl extends Control {

	void addPlaybackControlListener(PlaybackListener listener);

	void skipToMark(int mark) throws IllegalArgumentException;

	boolean skipToNextMark(int type) throws IllegalArgumentException;

	boolean skipToPreviousMark(int type) throws IllegalArgumentException;
}
