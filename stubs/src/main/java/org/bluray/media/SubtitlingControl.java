/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.media;

import org.bluray.ti.CodingType;
import org.davic.media.SubtitlingLanguageControl;
import org.dvb.media.SubtitlingEventControl;

public interface SubtitlingControl extends SubtitlingLanguageControl, SubtitlingEventControl {

	void selectStreamNumber(int num) throws StreamNotAvailableException;

	int getCurrentStreamNumber();

	boolean setPipSubtitleMode(boolean mode);

	boolean isPipSubtitleMode();

	CodingType getCurrentSubtitleType();

	void setSubtitleStyle(int style);
}
