/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.dvb.event;

public interface UserEventListener extends java.util.EventListener {

	void userEventReceived(UserEvent e);
}
