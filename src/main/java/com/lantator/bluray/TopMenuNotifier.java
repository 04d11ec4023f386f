/*
 * Remote interface that TopMenuXlet looks up over IXC and calls.
 */
package com.lantator.bluray;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface TopMenuNotifier extends Remote {

	public void topMenuPressed() throws RemoteException;
	
	
}
