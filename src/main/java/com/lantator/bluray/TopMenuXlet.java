/*
 * Xlet that, when started, signals a top-menu press to a TopMenuNotifier registered over IXC and
 * may then select a title. initXlet reads the xlet arguments: the first is a base path, normalized
 * to begin and end with "/", and the second is a title index. startXlet looks up the notifier
 * under the base path followed by "topMenuNotifier", calls it, and then selects the title when an
 * index was given. Every failure in startXlet is swallowed.
 */
package com.lantator.bluray;

import javax.tv.service.SIManager;
import javax.tv.service.selection.ServiceContextFactory;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

import org.bluray.net.BDLocator;
import org.bluray.ti.Title;
import org.bluray.ti.selection.TitleContext;
import org.dvb.io.ixc.IxcRegistry;

public class TopMenuXlet implements Xlet {

	public static final String TOPMENU_OBJECT = "topMenuNotifier";
	
	private XletContext xletContext = null;
	
	private String basePath = "";
	private int titleIndex = -1;
	
	
	public void destroyXlet(boolean unconditional) throws XletStateChangeException {
	}

	public void initXlet(XletContext xletContext) throws XletStateChangeException {
		this.xletContext = xletContext;
		
		Object[] args = (String[]) this.xletContext.getXletProperty("javax.tv.xlet.args");
		if (args != null) {
			if (args.length > 0) {
				this.basePath = (String) args[0];
				// For example, the argument "app" becomes "/app/", so the lookup name is
				// "/app/topMenuNotifier".
				if (!this.basePath.startsWith("/")) {
					this.basePath = "/" + this.basePath;
				}
				if (!this.basePath.endsWith("/")) {
					this.basePath = this.basePath + "/";
				}
			}
			if (args.length >= 2) {
				String t = (String) args[1];
				// A non-numeric second argument throws NumberFormatException out of initXlet.
				this.titleIndex = Integer.parseInt(t);
			}
		}
	}

	public void pauseXlet() {
	}

	public void startXlet() throws XletStateChangeException {
		try {
			// If the lookup or the notifier call throws, the outer catch also skips the title
			// selection below.
			Object r = IxcRegistry.lookup(xletContext, this.basePath + TOPMENU_OBJECT);
			if (r != null) {
				if (r instanceof TopMenuNotifier) {
					((TopMenuNotifier) r).topMenuPressed();
				}
			}
			
			// -1 means no title argument was given.
			if (-1 != this.titleIndex) {
				int titleIdx = this.titleIndex;
				try {
					TitleContext tc = (TitleContext) ServiceContextFactory.getInstance().getServiceContext(this.xletContext);
					// The locator is built from the title index alone; if no matching service
					// exists, nothing is selected.
					Title s = (Title) SIManager.createInstance().getService(new BDLocator(null, titleIdx, -1));
					if (s != null) {
						tc.select(s);
					}
				} catch (Exception e) {
				}
        
			}
		} catch (Exception e) {
		}
	}

}
