/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package javax.tv.service;

import javax.tv.locator.InvalidLocatorException;
import javax.tv.locator.Locator;

import org.bluray.net.BDLocator;
import org.bluray.ti.Title;

import standin.DiscModel;

/**
 * Finds the services of the disc: a BD locator with a title number gives that title.
 */
public class SIManager {

	private SIManager() {
	}

	public static SIManager createInstance() {
		return new SIManager();
	}

	public Service getService(Locator locator) throws InvalidLocatorException, SecurityException {
		if (locator instanceof BDLocator) {
			Title title = DiscModel.getCurrent().getTitle(((BDLocator) locator).getTitleNumber());
			if (title != null) {
				return title;
			}
		}
		throw new InvalidLocatorException("No service for " + locator);
	}
}
