/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.media;

import org.davic.media.LanguageControl;

public interface AudioControl extends LanguageControl {

	void selectStreamNumber(int num) throws StreamNotAvailableException;

	int getCurrentStreamNumber();
}
