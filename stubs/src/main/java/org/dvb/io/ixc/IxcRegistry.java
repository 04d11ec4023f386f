/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.dvb.io.ixc;

import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.tv.xlet.XletContext;

/**
 * Inter-xlet communication inside one VM: objects are bound under /[org id]/[app id]/[name] of
 * the xlet that binds them, and looked up by that path.
 */
public class IxcRegistry {

	private static Hashtable bound = new Hashtable();

	private static String path(XletContext ctx, String name) {
		return "/" + ctx.getXletProperty("dvb.org.id") + "/" + ctx.getXletProperty("dvb.app.id") + "/" + name;
	}

	public static void bind(XletContext ctx, String name, Remote obj) throws AlreadyBoundException {
		String path = path(ctx, name);
		synchronized (bound) {
			if (bound.containsKey(path)) {
				throw new AlreadyBoundException(path);
			}
			bound.put(path, obj);
		}
	}

	public static void unbind(XletContext ctx, String name) throws NotBoundException {
		if (bound.remove(path(ctx, name)) == null) {
			throw new NotBoundException(name);
		}
	}

	public static Remote lookup(XletContext ctx, String path) throws NotBoundException, RemoteException {
		Remote obj = (Remote) bound.get(path);
		if (obj == null) {
			throw new NotBoundException(path);
		}
		// This stub returns the bound object itself, where BD-J's registry returns a remote stub.
		return obj;
	}
}
