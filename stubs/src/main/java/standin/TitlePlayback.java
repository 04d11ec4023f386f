/*
 * Stand-in for the Blu-ray player: its title context.
 */
package standin;

import java.util.Vector;

import javax.tv.service.Service;
import javax.tv.service.selection.NormalContentEvent;
import javax.tv.service.selection.ServiceContentHandler;
import javax.tv.service.selection.ServiceContextListener;

import org.bluray.system.RegisterAccess;
import org.bluray.ti.Title;
import org.bluray.ti.selection.TitleContext;

/**
 * Keeps the title being played. Selecting a title of the disc makes it current, writes its
 * number to PSR 4 and tells the listeners.
 */
public class TitlePlayback implements TitleContext {

	private Title title;
	private Vector listeners = new Vector();

	public void select(Service service) throws SecurityException {
		start((Title) service, false);
	}

	public void start(Title t, boolean restart) throws SecurityException {
		if (!(t instanceof DiscModel.DiscTitle)) {
			throw new IllegalArgumentException("Not a title of the disc: " + t);
		}
		if (t == title && !restart) {
			return;
		}
		title = t;
		RegisterAccess.getInstance().setPSR(4, ((DiscModel.DiscTitle) t).getNumber());
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++) {
			((ServiceContextListener) l[i]).receiveServiceContextEvent(new NormalContentEvent(this));
		}
	}

	public Service getService() {
		return title;
	}

	public ServiceContentHandler[] getServiceContentHandlers() throws SecurityException {
		// no player plays the title's content
		return new ServiceContentHandler[0];
	}

	public void addListener(ServiceContextListener listener) {
		listeners.addElement(listener);
	}
}
