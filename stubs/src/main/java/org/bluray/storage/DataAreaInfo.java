/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.storage;

public interface DataAreaInfo {

	long getFreeSpace();

	long getTotalSpace();
}
