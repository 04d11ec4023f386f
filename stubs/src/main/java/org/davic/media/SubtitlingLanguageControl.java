/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.davic.media;

public interface SubtitlingLanguageControl extends LanguageControl {

	boolean isSubtitlingOn();

	boolean setSubtitling(boolean on);
}
