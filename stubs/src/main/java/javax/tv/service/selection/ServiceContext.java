/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package javax.tv.service.selection;

import javax.tv.service.Service;

public interface ServiceContext {

	void select(Service service) throws SecurityException;

	Service getService();

	ServiceContentHandler[] getServiceContentHandlers() throws SecurityException;
}
