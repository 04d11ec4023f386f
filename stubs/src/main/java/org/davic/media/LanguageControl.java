/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.davic.media;

import javax.media.Control;

public interface LanguageControl extends Control {

	void selectLanguage(String lang) throws LanguageNotAvailableException, NotAuthorizedException;

	String getCurrentLanguage();
}
