/*
 * Stand-in for the Blu-ray player: its title context.
 */
package standin;

import javax.tv.service.Service;
import javax.tv.service.selection.ServiceContentHandler;

import org.bluray.system.RegisterAccess;
import org.bluray.ti.Title;
import org.bluray.ti.selection.TitleContext;

/**
 * Keeps the title being played. Selecting a title of the disc makes it current and writes its
 * number to PSR 4.
 */
public class TitlePlayback implements TitleContext {

	private Title title;

	public void select(Service service) throws SecurityException {
		start((Title) service, false);
	}

	/**
	 * Switches at once with no events, unlike JavaTV's asynchronous selection.
	 */
	public void start(Title t, boolean restart) throws SecurityException {
		if (!(t instanceof DiscModel.DiscTitle)) {
			throw new IllegalArgumentException("Not a title of the disc: " + t);
		}
		if (t == title && !restart) {
			return;
		}
		title = t;
		RegisterAccess.getInstance().setPSR(4, ((DiscModel.DiscTitle) t).getNumber());
	}

	public Service getService() {
		return title;
	}

	public ServiceContentHandler[] getServiceContentHandlers() throws SecurityException {
		// no player plays the title's content
		return new ServiceContentHandler[0];
	}
}
