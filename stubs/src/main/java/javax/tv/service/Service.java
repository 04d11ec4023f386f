/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package javax.tv.service;

import javax.tv.locator.Locator;

public interface Service {

	String getName();

	Locator getLocator();
}
