/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package javax.tv.service.selection;

import javax.tv.xlet.XletContext;

import standin.TitlePlayback;

/**
 * Gives each xlet its title context.
 */
public class ServiceContextFactory {

	private static ServiceContextFactory instance = new ServiceContextFactory();

	private ServiceContext context;

	private ServiceContextFactory() {
	}

	public static ServiceContextFactory getInstance() {
		return instance;
	}

	/**
	 * All xlets of the disc share the player's one title context.
	 */
	public synchronized ServiceContext getServiceContext(XletContext ctx) throws SecurityException, ServiceContextException {
		if (context == null) {
			context = new TitlePlayback();
		}
		return context;
	}
}
