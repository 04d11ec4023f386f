/*
 * Stand-in for the Blu-ray player's platform (BD-J API): only the members this project calls.
 */
package org.bluray.storage;

import java.io.File;

/**
 * Reports the space of the binding unit data area and the persistent (application data) area,
 * computed from the folders the launcher gives.
 */
public class StorageManager {

	private static StorageManager instance = new StorageManager();

	private StorageManager() {
	}

	public static StorageManager getInstance() {
		return instance;
	}

	public DataAreaInfo getBindingunitDataAreaInfo() {
		return new FolderInfo("bluray.bindingunit.root");
	}

	public DataAreaInfo getPersistentDataAreaInfo() {
		return new FolderInfo("dvb.persistent.root");
	}

	private static class FolderInfo implements DataAreaInfo {

		private File folder;

		FolderInfo(String property) {
			String root = System.getProperty(property);
			folder = root == null ? null : new File(root);
		}

		public long getFreeSpace() {
			return folder == null || !folder.isDirectory() ? 0 : folder.getUsableSpace();
		}

		public long getTotalSpace() {
			return folder == null || !folder.isDirectory() ? 0 : folder.getTotalSpace();
		}
	}
}
