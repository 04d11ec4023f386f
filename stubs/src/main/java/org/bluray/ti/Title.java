/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.ti;

import javax.tv.service.Service;

public interface Title extends Service {

	PlayList[] getPlayLists();
}
